/*
 * Returns the constant true from SetsViewModel's KeyModule, through a single instance that every
 * create call shares.
 */
package com.example.govori.presentation.viewmodel;

import dagger.internal.Factory;

public final class SetsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SetsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SetsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Built on the first create call, because the JVM initializes the nested holder class only
     * then and only once.
     */
    private static final SetsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SetsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
