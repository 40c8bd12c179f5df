package com.example.govori.di;

import com.example.govori.data.AppDatabase;
import com.example.govori.data.SetDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the SetDao of the shared database.
 */
public final class DatabaseModule_ProvideSetDaoFactory implements Factory<SetDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideSetDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SetDao get() {
    return provideSetDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideSetDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideSetDaoFactory(databaseProvider);
  }

  public static SetDao provideSetDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideSetDao(database));
  }
}
