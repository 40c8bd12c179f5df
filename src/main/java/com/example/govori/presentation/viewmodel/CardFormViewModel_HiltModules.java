/*
 * Adds CardFormViewModel to Hilt's view model maps, binding the instance as a ViewModel and
 * listing its class in the key set.
 */
package com.example.govori.presentation.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CardFormViewModel_HiltModules {
  private CardFormViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CardFormViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CardFormViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Static, so Dagger can call it without an instance of this module, whose private constructor
     * blocks creation.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CardFormViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
