/*
 * Registers NavigationViewModel with Hilt's view model maps, binding the instance as a ViewModel
 * under its class key and adding that key to the key set.
 */
package com.example.govori.presentation.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NavigationViewModel_HiltModules {
  private NavigationViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NavigationViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NavigationViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Static and takes no arguments, so Dagger can call it with no KeyModule instance; the private
     * constructor prevents any instance from being made.
     */
    @Provides
    @IntoMap
    @LazyClassKey(NavigationViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
