package com.example.govori.di;

import com.example.govori.data.AppDatabase;
import com.example.govori.data.OutboxDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the OutboxDao of the shared database.
 */
public final class DatabaseModule_ProvideOutboxDaoFactory implements Factory<OutboxDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideOutboxDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public OutboxDao get() {
    return provideOutboxDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideOutboxDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideOutboxDaoFactory(databaseProvider);
  }

  public static OutboxDao provideOutboxDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideOutboxDao(database));
  }
}
