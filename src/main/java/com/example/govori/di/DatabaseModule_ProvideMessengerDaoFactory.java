package com.example.govori.di;

import com.example.govori.data.AppDatabase;
import com.example.govori.data.MessengerDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the MessengerDao of the shared database.
 */
public final class DatabaseModule_ProvideMessengerDaoFactory implements Factory<MessengerDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideMessengerDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MessengerDao get() {
    return provideMessengerDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideMessengerDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideMessengerDaoFactory(databaseProvider);
  }

  public static MessengerDao provideMessengerDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessengerDao(database));
  }
}
