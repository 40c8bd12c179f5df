/*
 * Registers SetsViewModel with Hilt. BindsModule puts it, typed as ViewModel, into the map keyed
 * by its class, and KeyModule adds the same key to the key set with the value true.
 */
package com.example.govori.presentation.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SetsViewModel_HiltModules {
  private SetsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    /**
     * The private constructors keep these module holders from being instantiated; only their
     * annotated methods are used.
     */
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SetsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SetsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SetsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
