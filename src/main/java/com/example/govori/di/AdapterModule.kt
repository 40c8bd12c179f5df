/*
 * Supplies activity-scoped code with the category and set adapters, each built around the view
 * model Hilt injects. These providers carry no scope, so every injection point gets its own
 * adapter instance.
 */
package com.example.govori.di

import com.example.govori.presentation.adapters.CategoryViewModelAdapter
import com.example.govori.presentation.adapters.SetViewModelAdapter
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent

@Module
@InstallIn(ActivityComponent::class)
object AdapterModule {

    /**
     * Each adapter is tied to whichever CategoriesViewModel or SetsViewModel the activity graph
     * resolves.
     */
    @Provides
    fun provideCategoryViewModelAdapter(categoriesViewModel: CategoriesViewModel): CategoryViewModelAdapter {
        return CategoryViewModelAdapter(categoriesViewModel)
    }

    @Provides
    fun provideSetViewModelAdapter(setsViewModel: SetsViewModel): SetViewModelAdapter {
        return SetViewModelAdapter(setsViewModel)
    }
}
