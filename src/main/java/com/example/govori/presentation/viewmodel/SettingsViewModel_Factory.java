/*
 * Builds a SettingsViewModel from three providers: preferences, sync service and outbox
 * dispatcher. get asks each provider in turn and passes the results to newInstance, which calls
 * the constructor, so each call yields a separate ViewModel.
 */
package com.example.govori.presentation.viewmodel;

import com.example.govori.network.SyncService;
import com.example.govori.outbox.OutboxDispatcher;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<PrefsManager> prefsManagerProvider;

  private final Provider<SyncService> syncServiceProvider;

  private final Provider<OutboxDispatcher> outboxProvider;

  public SettingsViewModel_Factory(Provider<PrefsManager> prefsManagerProvider,
      Provider<SyncService> syncServiceProvider, Provider<OutboxDispatcher> outboxProvider) {
    this.prefsManagerProvider = prefsManagerProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Argument order matches the constructor: PrefsManager, then SyncService, then
    // OutboxDispatcher. The providers are called in that order, and an exception in one stops the
    // rest.
    return newInstance(prefsManagerProvider.get(), syncServiceProvider.get(), outboxProvider.get());
  }

  /**
   * Allocates a new factory on each call; the providers are stored, not invoked.
   */
  public static SettingsViewModel_Factory create(Provider<PrefsManager> prefsManagerProvider,
      Provider<SyncService> syncServiceProvider, Provider<OutboxDispatcher> outboxProvider) {
    return new SettingsViewModel_Factory(prefsManagerProvider, syncServiceProvider, outboxProvider);
  }

  /**
   * Lets a caller that already holds the three dependencies build the ViewModel without providers.
   */
  public static SettingsViewModel newInstance(PrefsManager prefsManager, SyncService syncService,
      OutboxDispatcher outbox) {
    return new SettingsViewModel(prefsManager, syncService, outbox);
  }
}
