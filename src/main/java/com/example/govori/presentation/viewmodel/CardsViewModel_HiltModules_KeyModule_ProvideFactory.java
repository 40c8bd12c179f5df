/*
 * Wraps CardsViewModel_HiltModules.KeyModule.provide() as a Factory<Boolean>. The holder class
 * creates a single factory on first use, and every create() call returns it.
 */
package com.example.govori.presentation.viewmodel;

import dagger.internal.Factory;

public final class CardsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CardsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CardsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CardsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CardsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
