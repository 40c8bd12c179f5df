/*
 * Exposes the KeyModule entry for JettonsViewModel as a Factory<Boolean>, with get() boxing the
 * result of the static provide(). create() returns one shared instance held in a holder class that
 * is initialized on first use.
 */
package com.example.govori.presentation.applets.jettons;

import dagger.internal.Factory;

public final class JettonsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static JettonsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return JettonsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final JettonsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new JettonsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
