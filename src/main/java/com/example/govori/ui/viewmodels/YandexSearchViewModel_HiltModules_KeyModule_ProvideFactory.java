/*
 * Provides the true value from YandexSearchViewModel's KeyModule, through a single factory that
 * create always returns.
 */
package com.example.govori.ui.viewmodels;

import dagger.internal.Factory;

public final class YandexSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static YandexSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return YandexSearchViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Made on the first create call, when the JVM initializes this nested holder, and never made
     * again.
     */
    private static final YandexSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new YandexSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
