package com.example.govori.di;

import com.example.govori.data.AppDatabase;
import com.example.govori.data.CommunicatorHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the CommunicatorHistoryDao of the shared database.
 */
public final class DatabaseModule_ProvideCommunicatorHistoryDaoFactory implements Factory<CommunicatorHistoryDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideCommunicatorHistoryDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CommunicatorHistoryDao get() {
    return provideCommunicatorHistoryDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideCommunicatorHistoryDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideCommunicatorHistoryDaoFactory(databaseProvider);
  }

  public static CommunicatorHistoryDao provideCommunicatorHistoryDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideCommunicatorHistoryDao(database));
  }
}
