/*
 * Registers SetViewModel with Hilt. BindsModule puts it into the map of ViewModel providers under
 * its class key, and KeyModule adds that key to the key set, marking the class as one Hilt must
 * build.
 */
package com.example.govori.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SetViewModel_HiltModules {
  private SetViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SetViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SetViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SetViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // True is a placeholder; only the key's presence in the set is read.
      return true;
    }
  }
}
