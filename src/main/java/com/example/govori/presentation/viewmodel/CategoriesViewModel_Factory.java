/*
 * Supplies CategoriesViewModel objects to Dagger from a single CategoriesRepository provider.
 * get() resolves the provider on each call and builds a new view model through newInstance, so the
 * factory itself holds no view model.
 */
package com.example.govori.presentation.viewmodel;

import com.example.govori.domain.repository.CategoriesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CategoriesViewModel_Factory implements Factory<CategoriesViewModel> {
  private final Provider<CategoriesRepository> categoriesRepositoryProvider;

  /**
   * Only stores the provider; nothing is resolved until get() runs.
   */
  public CategoriesViewModel_Factory(
      Provider<CategoriesRepository> categoriesRepositoryProvider) {
    this.categoriesRepositoryProvider = categoriesRepositoryProvider;
  }

  @Override
  public CategoriesViewModel get() {
    return newInstance(categoriesRepositoryProvider.get());
  }

  public static CategoriesViewModel_Factory create(
      Provider<CategoriesRepository> categoriesRepositoryProvider) {
    return new CategoriesViewModel_Factory(categoriesRepositoryProvider);
  }

  public static CategoriesViewModel newInstance(CategoriesRepository categoriesRepository) {
    return new CategoriesViewModel(categoriesRepository);
  }
}
