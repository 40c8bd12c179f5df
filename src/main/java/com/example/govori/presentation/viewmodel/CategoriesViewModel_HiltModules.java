/*
 * Registers CategoriesViewModel with Hilt: BindsModule maps the instance to ViewModel under its
 * class key, and KeyModule adds that key to the key set.
 */
package com.example.govori.presentation.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CategoriesViewModel_HiltModules {
  private CategoriesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CategoriesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CategoriesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Static with a constant result, so Dagger calls it without creating KeyModule, whose
     * constructor is private.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CategoriesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
