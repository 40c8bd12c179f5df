/*
 * A composable lambda object that draws the vertical three-dot MoreVert icon for one category. The
 * category's name goes into the "category settings" content description, so each category's icon
 * is described separately.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.govori.data.CategoryEntity

private class CategoryMenuIcon(
    private val category: CategoryEntity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                                                    Icon(
                                                        imageVector = Icons.Default.MoreVert,
                                                        contentDescription = "Настройки категории ${category.name}")
    }

}
