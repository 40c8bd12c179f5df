/*
 * Builds a SetViewModel from four providers: set DAO, preferences, sync service and outbox
 * dispatcher. get pulls a value from each provider and passes them to newInstance, which calls the
 * constructor, so every get returns a separate ViewModel built from freshly requested
 * dependencies.
 */
package com.example.govori.ui.viewmodels;

import com.example.govori.data.SetDao;
import com.example.govori.network.SyncService;
import com.example.govori.outbox.OutboxDispatcher;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SetViewModel_Factory implements Factory<SetViewModel> {
  private final Provider<SetDao> setDaoProvider;

  private final Provider<PrefsManager> prefsManagerProvider;

  private final Provider<SyncService> syncServiceProvider;

  private final Provider<OutboxDispatcher> outboxProvider;

  public SetViewModel_Factory(Provider<SetDao> setDaoProvider,
      Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider) {
    this.setDaoProvider = setDaoProvider;
    this.prefsManagerProvider = prefsManagerProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public SetViewModel get() {
    // Evaluated left to right in the constructor's order. If a provider throws, the providers
    // after it are skipped and nothing is constructed.
    return newInstance(setDaoProvider.get(), prefsManagerProvider.get(), syncServiceProvider.get(), outboxProvider.get());
  }

  /**
   * Returns a new factory every time; the four providers are only stored.
   */
  public static SetViewModel_Factory create(Provider<SetDao> setDaoProvider,
      Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider) {
    return new SetViewModel_Factory(setDaoProvider, prefsManagerProvider, syncServiceProvider, outboxProvider);
  }

  /**
   * Builds the ViewModel from four ready dependencies, bypassing the providers; get uses it too.
   */
  public static SetViewModel newInstance(SetDao setDao, PrefsManager prefsManager,
      SyncService syncService, OutboxDispatcher outbox) {
    return new SetViewModel(setDao, prefsManager, syncService, outbox);
  }
}
