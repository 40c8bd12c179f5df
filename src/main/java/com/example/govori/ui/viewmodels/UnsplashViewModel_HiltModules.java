/*
 * Registers UnsplashViewModel with Hilt. BindsModule maps its class key to it as a ViewModel, and
 * KeyModule records the key in the key set, which Hilt checks before it looks the class up in the
 * map.
 */
package com.example.govori.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UnsplashViewModel_HiltModules {
  private UnsplashViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UnsplashViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(UnsplashViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UnsplashViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Always true; the lookup only cares that this key is present.
      return true;
    }
  }
}
