package com.example.govori.presentation.applets.jettons

/**
 * Gives every cell the same content type.
 */
class JettonItemContentType(
    private val items: List<Jetton>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Тип содержимого не задаётся; обращение к элементу лишь проверяет индекс
        items[index]
        // Null means no content type is set for the cell.
        return null
    }
}
