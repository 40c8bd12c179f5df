/*
 * Helpers over flat lists of parent-linked items, using caller-supplied selectors for id, parent
 * id and sort key so any entity type fits. Each call builds its own index by id or by parent, and
 * the traversals keep visited sets so cyclic parent links still terminate.
 */
package com.example.govori.utils

internal fun <T> getDirectChildren(
    items: List<T>,
    parentId: Int?,
    idSelector: (T) -> Int?,
    parentIdSelector: (T) -> Int?,
    sortSelector: (T) -> Int?
): List<T> {
    val itemIds = items.map(idSelector).toSet()
    // A parentId that matches no item is treated as null, so asking for children of a missing
    // parent returns the root-level items.
    val effectiveParentId = when {
        parentId != null && parentId in itemIds -> parentId
        else -> null
    }

    // compareBy puts items with a null sort key first.
    return items
        .filter { parentIdSelector(it) == effectiveParentId }
        .sortedWith(compareBy(sortSelector))
}

internal fun <T> getDescendantIds(
    items: List<T>,
    rootId: Int,
    idSelector: (T) -> Int,
    parentIdSelector: (T) -> Int?,
    sortSelector: (T) -> Int?
): Set<Int> {
    val childrenMap = items
        .groupBy(parentIdSelector)
        .mapValues { (_, children) -> children.sortedWith(compareBy(sortSelector)) }

    val result = linkedSetOf<Int>()
    // Breadth-first from the root's children; the root itself is excluded unless a cycle leads
    // back to it.
    val queue = ArrayDeque(childrenMap[rootId] ?: emptyList())

    while (queue.isNotEmpty()) {
        val next = queue.removeFirst()
        val nextId = idSelector(next)
        // A child list is expanded only the first time its id is added, so cycles and duplicate
        // ids cannot loop.
        if (result.add(nextId)) {
            childrenMap[nextId].orEmpty().forEach(queue::addLast)
        }
    }

    return result
}

internal fun <T> flattenTree(
    items: List<T>,
    idSelector: (T) -> Int,
    parentIdSelector: (T) -> Int?,
    sortSelector: (T) -> Int?
): List<TreeNode<T>> {
    val itemsById = items.associateBy(idSelector)
    val childrenMap = items
        .groupBy { item ->
            val parentId = parentIdSelector(item)
            // Parents not present in the list map to null, so orphans are emitted as roots at
            // depth 0.
            if (parentId != null && parentId in itemsById) parentId else null
        }
        .mapValues { (_, children) -> children.sortedWith(compareBy(sortSelector)) }

    val result = mutableListOf<TreeNode<T>>()
    val visited = mutableSetOf<Int>()

    fun appendNode(item: T, depth: Int) {
        val id = idSelector(item)
        // Stops cycles and keeps each id to one entry.
        if (!visited.add(id)) return
        result += TreeNode(item = item, depth = depth)
        childrenMap[id].orEmpty().forEach { appendNode(it, depth + 1) }
    }

    // Depth-first from the roots, so each node is followed by its subtree: root A with child B,
    // plus root C, gives A(0), B(1), C(0).
    childrenMap[null].orEmpty().forEach { appendNode(it, depth = 0) }

    // Если в данных есть циклы или "оборванные" parent_id, не теряем записи.
    items.sortedWith(compareBy(sortSelector)).forEach { appendNode(it, depth = 0) }

    return result
}

fun <T> buildTreePathLabel(
    items: List<T>,
    itemId: Int?,
    idSelector: (T) -> Int,
    parentIdSelector: (T) -> Int?,
    nameSelector: (T) -> String,
    separator: String = " / "
): String {
    if (itemId == null) return ""

    val itemsById = items.associateBy(idSelector)
    val path = mutableListOf<String>()
    val visited = mutableSetOf<Int>()
    var currentId: Int? = itemId

    // Walks upward collecting names leaf-first and stops at an unknown or repeated id; reversing
    // gives root-first, e.g. Fruit under Food yields "Food / Fruit".
    while (currentId != null && visited.add(currentId)) {
        val currentItem = itemsById[currentId] ?: break
        path += nameSelector(currentItem)
        currentId = parentIdSelector(currentItem)
    }

    return path.asReversed().joinToString(separator)
}
