/*
 * Builds UpdateViewModel objects from a Context provider and an UpdateService provider. create
 * only stores the providers; each get resolves both, context first, and passes them to
 * newInstance, which calls the constructor, so every get returns a new view model.
 */
package com.example.govori.viewmodel;

import android.content.Context;

import com.example.govori.services.UpdateService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<UpdateService> updateServiceProvider;

  public UpdateViewModel_Factory(Provider<Context> contextProvider,
      Provider<UpdateService> updateServiceProvider) {
    this.contextProvider = contextProvider;
    this.updateServiceProvider = updateServiceProvider;
  }

  @Override
  public UpdateViewModel get() {
    return newInstance(contextProvider.get(), updateServiceProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<Context> contextProvider,
      Provider<UpdateService> updateServiceProvider) {
    return new UpdateViewModel_Factory(contextProvider, updateServiceProvider);
  }

  /**
   * Can be called directly with already resolved arguments, skipping both providers.
   */
  public static UpdateViewModel newInstance(Context context, UpdateService updateService) {
    return new UpdateViewModel(context, updateService);
  }
}
