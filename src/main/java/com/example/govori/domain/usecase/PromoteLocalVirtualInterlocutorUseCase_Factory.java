/*
 * Creates PromoteLocalVirtualInterlocutorUseCase objects for Dagger from a SyncService, a
 * MessengerDao, a CommunicatorHistoryDao and a ConversationOutbox. The four providers are fixed at
 * construction, and get() pulls one value from each. Those values go through newInstance to the
 * constructor. newInstance can also be called directly with ready objects, without any providers.
 */
package com.example.govori.domain.usecase;

import com.example.govori.data.CommunicatorHistoryDao;
import com.example.govori.data.MessengerDao;
import com.example.govori.messenger.ConversationOutbox;
import com.example.govori.network.SyncService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PromoteLocalVirtualInterlocutorUseCase_Factory implements Factory<PromoteLocalVirtualInterlocutorUseCase> {
  /**
   * All four fields are assigned once in the constructor and never replaced, so one factory always
   * draws from the same providers.
   */
  private final Provider<SyncService> syncServiceProvider;

  private final Provider<MessengerDao> messengerDaoProvider;

  private final Provider<CommunicatorHistoryDao> historyDaoProvider;

  private final Provider<ConversationOutbox> outboxProvider;

  public PromoteLocalVirtualInterlocutorUseCase_Factory(Provider<SyncService> syncServiceProvider,
      Provider<MessengerDao> messengerDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider,
      Provider<ConversationOutbox> outboxProvider) {
    this.syncServiceProvider = syncServiceProvider;
    this.messengerDaoProvider = messengerDaoProvider;
    this.historyDaoProvider = historyDaoProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public PromoteLocalVirtualInterlocutorUseCase get() {
    // Nothing is cached here. Two get() calls yield two distinct use case objects, and a provider
    // that throws stops the call before the constructor runs.
    return newInstance(syncServiceProvider.get(), messengerDaoProvider.get(), historyDaoProvider.get(), outboxProvider.get());
  }

  public static PromoteLocalVirtualInterlocutorUseCase_Factory create(
      Provider<SyncService> syncServiceProvider, Provider<MessengerDao> messengerDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider,
      Provider<ConversationOutbox> outboxProvider) {
    return new PromoteLocalVirtualInterlocutorUseCase_Factory(syncServiceProvider, messengerDaoProvider, historyDaoProvider, outboxProvider);
  }

  public static PromoteLocalVirtualInterlocutorUseCase newInstance(SyncService syncService,
      MessengerDao messengerDao, CommunicatorHistoryDao historyDao, ConversationOutbox outbox) {
    return new PromoteLocalVirtualInterlocutorUseCase(syncService, messengerDao, historyDao, outbox);
  }
}
