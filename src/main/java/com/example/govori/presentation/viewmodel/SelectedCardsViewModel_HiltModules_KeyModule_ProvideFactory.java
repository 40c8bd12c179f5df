/*
 * Provides the constant true that KeyModule adds for SelectedCardsViewModel, through one shared
 * factory instance.
 */
package com.example.govori.presentation.viewmodel;

import dagger.internal.Factory;

public final class SelectedCardsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SelectedCardsViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SelectedCardsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Sitting in a nested holder, the instance is made on the first call to create, and JVM class
     * initialization runs that step only once even under concurrent calls.
     */
    private static final SelectedCardsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SelectedCardsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
