/*
 * Adapts a CategoriesViewModel into an (Int) -> Unit function that passes the given category id to
 * deleteCategory.
 */
package com.example.govori.navigation

import com.example.govori.presentation.viewmodel.CategoriesViewModel

class MainScreenWrapperAltDeleteCategory(private val viewModel: CategoriesViewModel) : (Int) -> Unit {
    override fun invoke(categoryId: Int) {
        viewModel.deleteCategory(categoryId)
    }
}
