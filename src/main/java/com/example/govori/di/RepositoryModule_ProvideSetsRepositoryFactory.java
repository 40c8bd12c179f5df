package com.example.govori.di;

import com.example.govori.data.AppDatabase;
import com.example.govori.domain.repository.SetsRepository;
import com.example.govori.network.SyncService;
import com.example.govori.outbox.OutboxDispatcher;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the sets repository; it writes locally, then to the server or the outbox.
 */
public final class RepositoryModule_ProvideSetsRepositoryFactory implements Factory<SetsRepository> {
  private final Provider<AppDatabase> databaseProvider;

  private final Provider<PrefsManager> prefsManagerProvider;

  private final Provider<SyncService> syncServiceProvider;

  private final Provider<OutboxDispatcher> outboxProvider;

  public RepositoryModule_ProvideSetsRepositoryFactory(Provider<AppDatabase> databaseProvider, Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider, Provider<OutboxDispatcher> outboxProvider) {
    this.databaseProvider = databaseProvider;
    this.prefsManagerProvider = prefsManagerProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public SetsRepository get() {
    return provideSetsRepository(databaseProvider.get(), prefsManagerProvider.get(), syncServiceProvider.get(), outboxProvider.get());
  }

  public static RepositoryModule_ProvideSetsRepositoryFactory create(Provider<AppDatabase> databaseProvider, Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider, Provider<OutboxDispatcher> outboxProvider) {
    return new RepositoryModule_ProvideSetsRepositoryFactory(databaseProvider, prefsManagerProvider, syncServiceProvider, outboxProvider);
  }

  public static SetsRepository provideSetsRepository(AppDatabase database, PrefsManager prefsManager, SyncService syncService, OutboxDispatcher outbox) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideSetsRepository(database, prefsManager, syncService, outbox));
  }
}
