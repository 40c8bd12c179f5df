/*
 * Builds CardsViewModel instances for Dagger from a Context and three repositories for cards,
 * categories and sets. The constructor captures the four providers, and get() reads them in
 * declaration order. The values go through newInstance to the view model constructor. Only get()
 * touches the providers, so creating the factory resolves nothing.
 */
package com.example.govori.presentation.viewmodel;

import android.content.Context;

import com.example.govori.domain.repository.CardsRepository;
import com.example.govori.domain.repository.CategoriesRepository;
import com.example.govori.domain.repository.SetsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CardsViewModel_Factory implements Factory<CardsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CardsRepository> cardsRepositoryProvider;

  private final Provider<CategoriesRepository> categoriesRepositoryProvider;

  private final Provider<SetsRepository> setsRepositoryProvider;

  public CardsViewModel_Factory(Provider<Context> contextProvider,
      Provider<CardsRepository> cardsRepositoryProvider,
      Provider<CategoriesRepository> categoriesRepositoryProvider,
      Provider<SetsRepository> setsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.cardsRepositoryProvider = cardsRepositoryProvider;
    this.categoriesRepositoryProvider = categoriesRepositoryProvider;
    this.setsRepositoryProvider = setsRepositoryProvider;
  }

  @Override
  public CardsViewModel get() {
    // A new view model is constructed on each call, and the factory keeps no reference to earlier
    // ones. If a provider throws, the call stops before the constructor runs.
    return newInstance(contextProvider.get(), cardsRepositoryProvider.get(), categoriesRepositoryProvider.get(), setsRepositoryProvider.get());
  }

  public static CardsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CardsRepository> cardsRepositoryProvider,
      Provider<CategoriesRepository> categoriesRepositoryProvider,
      Provider<SetsRepository> setsRepositoryProvider) {
    return new CardsViewModel_Factory(contextProvider, cardsRepositoryProvider, categoriesRepositoryProvider, setsRepositoryProvider);
  }

  public static CardsViewModel newInstance(Context context, CardsRepository cardsRepository,
      CategoriesRepository categoriesRepository, SetsRepository setsRepository) {
    // The parameter order follows the CardsViewModel constructor. The three repositories are
    // distinct types, so a mismatch fails to compile.
    return new CardsViewModel(context, cardsRepository, categoriesRepository, setsRepository);
  }
}
