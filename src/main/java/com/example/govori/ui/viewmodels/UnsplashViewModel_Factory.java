/*
 * Builds an UnsplashViewModel from a single SyncService provider: get asks the provider for the
 * service and passes it to newInstance, which calls the constructor.
 */
package com.example.govori.ui.viewmodels;

import com.example.govori.network.SyncService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UnsplashViewModel_Factory implements Factory<UnsplashViewModel> {
  private final Provider<SyncService> syncServiceProvider;

  public UnsplashViewModel_Factory(Provider<SyncService> syncServiceProvider) {
    this.syncServiceProvider = syncServiceProvider;
  }

  @Override
  public UnsplashViewModel get() {
    // A new ViewModel on every call, with the provider queried each time.
    return newInstance(syncServiceProvider.get());
  }

  public static UnsplashViewModel_Factory create(
      Provider<SyncService> syncServiceProvider) {
    return new UnsplashViewModel_Factory(syncServiceProvider);
  }

  public static UnsplashViewModel newInstance(SyncService syncService) {
    return new UnsplashViewModel(syncService);
  }
}
