/*
 * Orders CategoryEntity rows by their id, ascending, using Kotlin's compareValues helper.
 */
package com.example.govori.network

import com.example.govori.data.CategoryEntity

private class CategoryEntityIdComparator : Comparator<CategoryEntity> {
    override fun compare(o1: CategoryEntity, o2: CategoryEntity): Int = compareValues(o1.id, o2.id)
}
