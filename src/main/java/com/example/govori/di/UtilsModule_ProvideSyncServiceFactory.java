/*
 * Creates the SyncService from ten inputs: a Context, eight DAOs (card, category, set,
 * communicator history, billing usage event, outbox, group and messenger) and the PrefsManager.
 * Several other factories in this package take a Provider of SyncService, so this one sits beneath
 * the messenger repositories and the outbox dispatcher when they are wired to it. get resolves the
 * ten providers and forwards them to UtilsModule.INSTANCE.provideSyncService, rejecting a null
 * result.
 */
package com.example.govori.di;

import android.content.Context;

import com.example.govori.data.BillingUsageEventDao;
import com.example.govori.data.CardDao;
import com.example.govori.data.CategoryDao;
import com.example.govori.data.CommunicatorHistoryDao;
import com.example.govori.data.GroupDao;
import com.example.govori.data.MessengerDao;
import com.example.govori.data.OutboxDao;
import com.example.govori.data.SetDao;
import com.example.govori.network.SyncService;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideSyncServiceFactory implements Factory<SyncService> {
  /**
   * Ten providers, one per module parameter, kept in the same order as the constructor and create
   * arguments. That order differs from the outbox dispatcher factory, where the outbox DAO comes
   * before the card DAO, so copy argument lists between the two with care.
   */
  private final Provider<Context> contextProvider;

  private final Provider<CardDao> cardDaoProvider;

  private final Provider<CategoryDao> categoryDaoProvider;

  private final Provider<SetDao> setDaoProvider;

  private final Provider<CommunicatorHistoryDao> communicatorHistoryDaoProvider;

  private final Provider<BillingUsageEventDao> billingUsageEventDaoProvider;

  private final Provider<OutboxDao> outboxDaoProvider;

  /**
   * The group and messenger DAOs are the two inputs here that the outbox dispatcher factory does
   * not take.
   */
  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<MessengerDao> messengerDaoProvider;

  private final Provider<PrefsManager> prefsManagerProvider;

  public UtilsModule_ProvideSyncServiceFactory(Provider<Context> contextProvider,
      Provider<CardDao> cardDaoProvider, Provider<CategoryDao> categoryDaoProvider,
      Provider<SetDao> setDaoProvider,
      Provider<CommunicatorHistoryDao> communicatorHistoryDaoProvider,
      Provider<BillingUsageEventDao> billingUsageEventDaoProvider,
      Provider<OutboxDao> outboxDaoProvider, Provider<GroupDao> groupDaoProvider,
      Provider<MessengerDao> messengerDaoProvider, Provider<PrefsManager> prefsManagerProvider) {
    this.contextProvider = contextProvider;
    this.cardDaoProvider = cardDaoProvider;
    this.categoryDaoProvider = categoryDaoProvider;
    this.setDaoProvider = setDaoProvider;
    this.communicatorHistoryDaoProvider = communicatorHistoryDaoProvider;
    this.billingUsageEventDaoProvider = billingUsageEventDaoProvider;
    this.outboxDaoProvider = outboxDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.messengerDaoProvider = messengerDaoProvider;
    this.prefsManagerProvider = prefsManagerProvider;
  }

  @Override
  public SyncService get() {
    // Every call resolves all ten providers left to right before the module runs. An exception
    // from any provider aborts the call, and nothing is cached between calls.
    return provideSyncService(contextProvider.get(), cardDaoProvider.get(), categoryDaoProvider.get(), setDaoProvider.get(), communicatorHistoryDaoProvider.get(), billingUsageEventDaoProvider.get(), outboxDaoProvider.get(), groupDaoProvider.get(), messengerDaoProvider.get(), prefsManagerProvider.get());
  }

  public static UtilsModule_ProvideSyncServiceFactory create(Provider<Context> contextProvider,
      Provider<CardDao> cardDaoProvider, Provider<CategoryDao> categoryDaoProvider,
      Provider<SetDao> setDaoProvider,
      Provider<CommunicatorHistoryDao> communicatorHistoryDaoProvider,
      Provider<BillingUsageEventDao> billingUsageEventDaoProvider,
      Provider<OutboxDao> outboxDaoProvider, Provider<GroupDao> groupDaoProvider,
      Provider<MessengerDao> messengerDaoProvider, Provider<PrefsManager> prefsManagerProvider) {
    return new UtilsModule_ProvideSyncServiceFactory(contextProvider, cardDaoProvider, categoryDaoProvider, setDaoProvider, communicatorHistoryDaoProvider, billingUsageEventDaoProvider, outboxDaoProvider, groupDaoProvider, messengerDaoProvider, prefsManagerProvider);
  }

  public static SyncService provideSyncService(Context context, CardDao cardDao,
      CategoryDao categoryDao, SetDao setDao, CommunicatorHistoryDao communicatorHistoryDao,
      BillingUsageEventDao billingUsageEventDao, OutboxDao outboxDao, GroupDao groupDao,
      MessengerDao messengerDao, PrefsManager prefsManager) {
    // A null from the module method is turned into a NullPointerException instead of being
    // returned.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideSyncService(context, cardDao, categoryDao, setDao, communicatorHistoryDao, billingUsageEventDao, outboxDao, groupDao, messengerDao, prefsManager));
  }
}
