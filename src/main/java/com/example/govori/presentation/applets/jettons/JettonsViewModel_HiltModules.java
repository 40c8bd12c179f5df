/*
 * Registers JettonsViewModel in Hilt's view model maps: BindsModule binds the instance as a
 * ViewModel, and KeyModule adds its class key to the key set.
 */
package com.example.govori.presentation.applets.jettons;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class JettonsViewModel_HiltModules {
  private JettonsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(JettonsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(JettonsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(JettonsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
