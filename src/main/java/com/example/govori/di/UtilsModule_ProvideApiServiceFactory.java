package com.example.govori.di;

import com.example.govori.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the Ktor ApiService; it needs nothing.
 */
public final class UtilsModule_ProvideApiServiceFactory implements Factory<ApiService> {
  @Override
  public ApiService get() {
    return provideApiService();
  }

  public static UtilsModule_ProvideApiServiceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ApiService provideApiService() {
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideApiService());
  }

  private static final class InstanceHolder {
    private static final UtilsModule_ProvideApiServiceFactory INSTANCE = new UtilsModule_ProvideApiServiceFactory();
  }
}
