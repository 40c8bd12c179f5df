/*
 * Supplies the constant true from UnsplashViewModel's KeyModule, through one factory instance
 * shared by every create call.
 */
package com.example.govori.ui.viewmodels;

import dagger.internal.Factory;

public final class UnsplashViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UnsplashViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UnsplashViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The nested holder delays creating this instance until the first create call, and the JVM
     * creates it only once.
     */
    private static final UnsplashViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UnsplashViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
