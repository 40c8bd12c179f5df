/*
 * Provides a MessengerSettingsRepository built from a PrefsManager and a SyncService. Unlike the
 * neighbouring factories, the prefs manager comes first in the constructor, in create and in the
 * module call, with the sync service second.
 */
package com.example.govori.di;

import com.example.govori.messenger.MessengerSettingsRepository;
import com.example.govori.network.SyncService;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideMessengerSettingsRepositoryFactory implements Factory<MessengerSettingsRepository> {
  private final Provider<PrefsManager> prefsManagerProvider;

  private final Provider<SyncService> syncServiceProvider;

  public UtilsModule_ProvideMessengerSettingsRepositoryFactory(
      Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider) {
    this.prefsManagerProvider = prefsManagerProvider;
    this.syncServiceProvider = syncServiceProvider;
  }

  @Override
  public MessengerSettingsRepository get() {
    // Resolves the prefs manager first, then the sync service, and passes the pair to
    // UtilsModule.INSTANCE on every call.
    return provideMessengerSettingsRepository(prefsManagerProvider.get(), syncServiceProvider.get());
  }

  public static UtilsModule_ProvideMessengerSettingsRepositoryFactory create(
      Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider) {
    return new UtilsModule_ProvideMessengerSettingsRepositoryFactory(prefsManagerProvider, syncServiceProvider);
  }

  public static MessengerSettingsRepository provideMessengerSettingsRepository(
      PrefsManager prefsManager, SyncService api) {
    // A null from the module method becomes a NullPointerException rather than an injected null.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideMessengerSettingsRepository(prefsManager, api));
  }
}
