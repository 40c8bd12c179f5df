/*
 * Provides an UpdateService that UtilsModule.INSTANCE.provideUpdateService builds from a Context,
 * reachable through create and get or through the static method.
 */
package com.example.govori.di;

import android.content.Context;

import com.example.govori.services.UpdateService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideUpdateServiceFactory implements Factory<UpdateService> {
  private final Provider<Context> contextProvider;

  public UtilsModule_ProvideUpdateServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UpdateService get() {
    // Re-resolves the Context and calls the module on every call; no instance is kept here.
    return provideUpdateService(contextProvider.get());
  }

  public static UtilsModule_ProvideUpdateServiceFactory create(Provider<Context> contextProvider) {
    return new UtilsModule_ProvideUpdateServiceFactory(contextProvider);
  }

  public static UpdateService provideUpdateService(Context context) {
    // checkNotNullFromProvides throws if the module returns null, so callers never receive a null
    // UpdateService.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideUpdateService(context));
  }
}
