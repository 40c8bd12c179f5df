/*
 * Registers SelectedCardsViewModel with Hilt's ViewModel lookup. BindsModule adds it to the map of
 * ViewModel providers, and KeyModule adds its class key to the key set that Hilt checks before it
 * reads that map.
 */
package com.example.govori.presentation.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SelectedCardsViewModel_HiltModules {
  private SelectedCardsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SelectedCardsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SelectedCardsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SelectedCardsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key in the set matters; the value true carries no further data.
      return true;
    }
  }
}
