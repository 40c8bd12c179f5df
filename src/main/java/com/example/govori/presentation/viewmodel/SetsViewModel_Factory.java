/*
 * Builds a SetsViewModel from a single SetsRepository provider: get fetches the repository and
 * hands it to newInstance, which calls the constructor.
 */
package com.example.govori.presentation.viewmodel;

import com.example.govori.domain.repository.SetsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SetsViewModel_Factory implements Factory<SetsViewModel> {
  private final Provider<SetsRepository> setsRepositoryProvider;

  public SetsViewModel_Factory(Provider<SetsRepository> setsRepositoryProvider) {
    this.setsRepositoryProvider = setsRepositoryProvider;
  }

  @Override
  public SetsViewModel get() {
    // Each call asks the provider again and returns a separate ViewModel; this factory keeps no
    // instance.
    return newInstance(setsRepositoryProvider.get());
  }

  public static SetsViewModel_Factory create(
      Provider<SetsRepository> setsRepositoryProvider) {
    return new SetsViewModel_Factory(setsRepositoryProvider);
  }

  public static SetsViewModel newInstance(SetsRepository setsRepository) {
    return new SetsViewModel(setsRepository);
  }
}
