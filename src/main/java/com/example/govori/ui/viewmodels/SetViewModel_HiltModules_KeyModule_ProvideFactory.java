/*
 * Returns the true value from SetViewModel's KeyModule, using a single instance that all create
 * calls share.
 */
package com.example.govori.ui.viewmodels;

import dagger.internal.Factory;

public final class SetViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SetViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SetViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created lazily on the first create call, through JVM initialization of this nested holder.
     */
    private static final SetViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SetViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
