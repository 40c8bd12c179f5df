package com.example.govori.di;

import com.example.govori.data.AppDatabase;
import com.example.govori.data.BillingUsageEventDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the BillingUsageEventDao of the shared database.
 */
public final class DatabaseModule_ProvideBillingUsageEventDaoFactory implements Factory<BillingUsageEventDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideBillingUsageEventDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public BillingUsageEventDao get() {
    return provideBillingUsageEventDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideBillingUsageEventDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideBillingUsageEventDaoFactory(databaseProvider);
  }

  public static BillingUsageEventDao provideBillingUsageEventDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideBillingUsageEventDao(database));
  }
}
