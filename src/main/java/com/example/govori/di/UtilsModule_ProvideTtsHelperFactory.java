/*
 * Provides a TtsHelper that UtilsModule.INSTANCE.provideTtsHelper makes from a Context, reachable
 * either through get or directly through the static method.
 */
package com.example.govori.di;

import android.content.Context;

import com.example.govori.utils.TtsHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideTtsHelperFactory implements Factory<TtsHelper> {
  private final Provider<Context> contextProvider;

  public UtilsModule_ProvideTtsHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TtsHelper get() {
    // Each call gets the Context from its provider and asks the module again; this class stores no
    // TtsHelper.
    return provideTtsHelper(contextProvider.get());
  }

  public static UtilsModule_ProvideTtsHelperFactory create(Provider<Context> contextProvider) {
    return new UtilsModule_ProvideTtsHelperFactory(contextProvider);
  }

  public static TtsHelper provideTtsHelper(Context context) {
    // A null helper from the module triggers a NullPointerException.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideTtsHelper(context));
  }
}
