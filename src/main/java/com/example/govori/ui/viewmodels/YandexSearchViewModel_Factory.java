/*
 * Builds a YandexSearchViewModel from one SyncService provider: get fetches the service and passes
 * it to newInstance, which invokes the constructor.
 */
package com.example.govori.ui.viewmodels;

import com.example.govori.network.SyncService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class YandexSearchViewModel_Factory implements Factory<YandexSearchViewModel> {
  private final Provider<SyncService> syncServiceProvider;

  public YandexSearchViewModel_Factory(Provider<SyncService> syncServiceProvider) {
    this.syncServiceProvider = syncServiceProvider;
  }

  @Override
  public YandexSearchViewModel get() {
    // The provider is queried on each call, and each call returns a separate ViewModel.
    return newInstance(syncServiceProvider.get());
  }

  public static YandexSearchViewModel_Factory create(
      Provider<SyncService> syncServiceProvider) {
    return new YandexSearchViewModel_Factory(syncServiceProvider);
  }

  public static YandexSearchViewModel newInstance(SyncService syncService) {
    return new YandexSearchViewModel(syncService);
  }
}
