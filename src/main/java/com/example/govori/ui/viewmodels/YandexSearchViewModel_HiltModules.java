/*
 * Registers YandexSearchViewModel with Hilt. BindsModule adds it to the ViewModel map under its
 * class key, and KeyModule adds that key to the key set Hilt reads to tell which classes it must
 * construct.
 */
package com.example.govori.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class YandexSearchViewModel_HiltModules {
  private YandexSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(YandexSearchViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(YandexSearchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(YandexSearchViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Constant true; the entry matters only as a key.
      return true;
    }
  }
}
