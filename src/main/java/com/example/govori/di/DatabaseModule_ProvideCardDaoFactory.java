package com.example.govori.di;

import com.example.govori.data.AppDatabase;
import com.example.govori.data.CardDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the CardDao of the shared database.
 */
public final class DatabaseModule_ProvideCardDaoFactory implements Factory<CardDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideCardDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CardDao get() {
    return provideCardDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideCardDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideCardDaoFactory(databaseProvider);
  }

  public static CardDao provideCardDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideCardDao(database));
  }
}
