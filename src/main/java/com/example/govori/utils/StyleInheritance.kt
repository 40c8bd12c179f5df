package com.example.govori.utils

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card

/** true, если строка содержит видимый текст (не null и не из одних пробелов). */
private fun String?.hasOwnValue(): Boolean = !this.isNullOrBlank()

/**
 * Общая логика наследования стилей: значение берётся у владельца, если он его
 * задал, иначе — у родителя. Используется одинаково для категорий и карточек.
 */
private fun InheritedAppearance.inherit(
    ownBgColor: String?, ownBgClass: String?, ownTextColor: String?, ownTextClass: String?,
): InheritedAppearance {
    // An own color wins over an own class, and the other field is nulled so only one background
    // source stays set.
    val (bgColor, bgClass) = if (ownBgColor.hasOwnValue()) ownBgColor to null
    else if (ownBgClass.hasOwnValue()) null to ownBgClass
    else this.bgColor to this.bgClass

    // Text style resolves independently of background, with the same color-over-class rule.
    val (textColor, textClass) = if (ownTextColor.hasOwnValue()) ownTextColor to null
    else if (ownTextClass.hasOwnValue()) null to ownTextClass
    else this.textColor to this.textClass

    return InheritedAppearance(bgColor, bgClass, textColor, textClass)
}

/**
 * Итоговый стиль категории после наследования.
 *
 * Каждое значение берётся у самой категории, если оно задано, иначе —
 * у ближайшего предка с заданным значением. Правило применяется
 * независимо к фону и к цвету текста.
 *
 * Защита от цикла parent/child: используется visited-набор, чтобы
 * гарантировать завершение расчёта даже если данные в БД повреждены.
 */
fun resolveInheritedCategoryAppearance(
    category: CategoryEntity,
    categories: List<CategoryEntity>,
): InheritedAppearance {
    val byId = categories.associateBy { it.id }
    val cache = mutableMapOf<Int, InheritedAppearance>()

    // The visited set is shared down one parent chain so a cycle ends there instead of recursing
    // forever.
    fun resolve(id: Int?, visited: MutableSet<Int> = mutableSetOf()): InheritedAppearance {
        if (id == null) return InheritedAppearance()
        // The cache is checked before visited, so a resolved ancestor is reused without being
        // marked again.
        cache[id]?.let { return it }
        // On a cycle the repeated node falls back to the default style, and the chain inherits
        // from that default.
        if (!visited.add(id)) return InheritedAppearance() // циклические данные — защита
        // An unknown parentId ends the chain with the default style.
        val entity = byId[id] ?: return InheritedAppearance()
        val parent = resolve(entity.parentId, visited)
        val resolved = parent.inherit(entity.bgColor, entity.bgClass, entity.textColor, entity.textClass)
        // Results are cached only within this call, since the map is rebuilt on each call.
        cache[id] = resolved
        return resolved
    }

    // Only the requested category and its ancestors are resolved, not the whole list.
    return resolve(category.id)
}

/**
 * Итоговый стиль карточки после наследования.
 *
 * Правило то же, что resolveInheritedCategoryAppearance():
 *  - значение карточки важнее значения категории;
 *  - если карточка значение не задала — берётся значение своей категории
 *    (которую, в свою очередь, см. resolveInheritedCategoryAppearance);
 *  - bgColor и bgClass перекрываются НЕЗАВИСИМО; то же для textColor и
 *    textClass. Задать только фон не стирает цвет текста категории
 *    (и наоборот).
 */
fun resolveInheritedCardAppearance(
    card: Card,
    categories: List<CategoryEntity>,
): InheritedAppearance {
    // 1. Стиль категории (с учётом её собственной цепочки наследования).
    //    Если категории нет или она не найдена — стиль по умолчанию.
    val categoryAppearance = card.categoryId
        ?.let { catId -> categories.firstOrNull { it.id == catId } }
        ?.let { resolveInheritedCategoryAppearance(it, categories) }
        ?: InheritedAppearance()

    // 2. Стиль самой карточки. Значение карточки побеждает ТОЛЬКО там,
    //    где карточка значение действительно задала (непустое); иначе в
    //    работу вступает стиль категории. bgColor и bgClass перекрываются
    //    независимо друг от друга, то же для textColor и textClass — то
    //    есть задание только фона(color) у карточки НЕ стирает цвет текста
    //    (color/class), унаследованный от категории, и наоборот.
    return categoryAppearance.inherit(card.bgColor, card.bgClass, card.textColor, card.textClass)
}
