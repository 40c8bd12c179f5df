package com.example.govori.di;

import com.example.govori.presentation.adapters.CategoryViewModelAdapter;
import com.example.govori.presentation.viewmodel.CategoriesViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies a new adapter around the categories view model.
 */
public final class AdapterModule_ProvideCategoryViewModelAdapterFactory implements Factory<CategoryViewModelAdapter> {
  private final Provider<CategoriesViewModel> categoriesViewModelProvider;

  public AdapterModule_ProvideCategoryViewModelAdapterFactory(Provider<CategoriesViewModel> categoriesViewModelProvider) {
    this.categoriesViewModelProvider = categoriesViewModelProvider;
  }

  @Override
  public CategoryViewModelAdapter get() {
    return provideCategoryViewModelAdapter(categoriesViewModelProvider.get());
  }

  public static AdapterModule_ProvideCategoryViewModelAdapterFactory create(Provider<CategoriesViewModel> categoriesViewModelProvider) {
    return new AdapterModule_ProvideCategoryViewModelAdapterFactory(categoriesViewModelProvider);
  }

  public static CategoryViewModelAdapter provideCategoryViewModelAdapter(CategoriesViewModel categoriesViewModel) {
    return Preconditions.checkNotNullFromProvides(AdapterModule.INSTANCE.provideCategoryViewModelAdapter(categoriesViewModel));
  }
}
