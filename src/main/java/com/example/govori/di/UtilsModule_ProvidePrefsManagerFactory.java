/*
 * Supplies a PrefsManager that UtilsModule.INSTANCE.providePrefsManager builds from a Context,
 * with the result checked for null.
 */
package com.example.govori.di;

import android.content.Context;

import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvidePrefsManagerFactory implements Factory<PrefsManager> {
  private final Provider<Context> contextProvider;

  public UtilsModule_ProvidePrefsManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrefsManager get() {
    // Resolves the Context afresh on each call. The factory holds no PrefsManager of its own, so
    // repeated calls return whatever the module returns each time.
    return providePrefsManager(contextProvider.get());
  }

  public static UtilsModule_ProvidePrefsManagerFactory create(Provider<Context> contextProvider) {
    return new UtilsModule_ProvidePrefsManagerFactory(contextProvider);
  }

  public static PrefsManager providePrefsManager(Context context) {
    // A null from the module throws a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.providePrefsManager(context));
  }
}
