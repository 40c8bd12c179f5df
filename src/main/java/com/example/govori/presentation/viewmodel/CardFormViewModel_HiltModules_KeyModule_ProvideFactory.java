/*
 * Adapts CardFormViewModel's KeyModule.provide() to Factory<Boolean>, boxing its value on each
 * get(). create() hands out a single shared instance kept in a holder class that is initialized on
 * first access.
 */
package com.example.govori.presentation.viewmodel;

import dagger.internal.Factory;

public final class CardFormViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CardFormViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CardFormViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CardFormViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CardFormViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
