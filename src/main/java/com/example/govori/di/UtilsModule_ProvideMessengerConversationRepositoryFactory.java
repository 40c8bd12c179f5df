/*
 * Supplies a MessengerConversationRepository by resolving five dependencies and handing them to
 * UtilsModule.INSTANCE: the sync service, the history, messenger and card DAOs, and the
 * conversation outbox. The instance path (create, then get) and the static path
 * (provideMessengerConversationRepository) end in the same module call. A change to the module
 * method's parameters therefore has to be mirrored in the fields, the constructor, create and both
 * call sites here.
 */
package com.example.govori.di;

import com.example.govori.data.CardDao;
import com.example.govori.data.CommunicatorHistoryDao;
import com.example.govori.data.MessengerDao;
import com.example.govori.messenger.ConversationOutbox;
import com.example.govori.messenger.MessengerConversationRepository;
import com.example.govori.network.SyncService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideMessengerConversationRepositoryFactory implements Factory<MessengerConversationRepository> {
  /**
   * One provider per module parameter; this set of fields must match the module signature one for
   * one.
   */
  private final Provider<SyncService> syncServiceProvider;

  private final Provider<CommunicatorHistoryDao> historyDaoProvider;

  private final Provider<MessengerDao> messengerDaoProvider;

  private final Provider<CardDao> cardDaoProvider;

  private final Provider<ConversationOutbox> outboxProvider;

  public UtilsModule_ProvideMessengerConversationRepositoryFactory(
      Provider<SyncService> syncServiceProvider, Provider<CommunicatorHistoryDao> historyDaoProvider,
      Provider<MessengerDao> messengerDaoProvider, Provider<CardDao> cardDaoProvider,
      Provider<ConversationOutbox> outboxProvider) {
    this.syncServiceProvider = syncServiceProvider;
    this.historyDaoProvider = historyDaoProvider;
    this.messengerDaoProvider = messengerDaoProvider;
    this.cardDaoProvider = cardDaoProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public MessengerConversationRepository get() {
    // Java evaluates arguments left to right, so the providers are asked in the order sync
    // service, history DAO, messenger DAO, card DAO, outbox. If one throws, the later ones are
    // never asked and no repository is built.
    return provideMessengerConversationRepository(syncServiceProvider.get(), historyDaoProvider.get(), messengerDaoProvider.get(), cardDaoProvider.get(), outboxProvider.get());
  }

  public static UtilsModule_ProvideMessengerConversationRepositoryFactory create(
      Provider<SyncService> syncServiceProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider, Provider<MessengerDao> messengerDaoProvider,
      Provider<CardDao> cardDaoProvider, Provider<ConversationOutbox> outboxProvider) {
    return new UtilsModule_ProvideMessengerConversationRepositoryFactory(syncServiceProvider, historyDaoProvider, messengerDaoProvider, cardDaoProvider, outboxProvider);
  }

  public static MessengerConversationRepository provideMessengerConversationRepository(
      SyncService api, CommunicatorHistoryDao historyDao, MessengerDao messengerDao,
      CardDao cardDao, ConversationOutbox outbox) {
    // The SyncService arrives here as the parameter named api. A null result from the module
    // aborts with a NullPointerException instead of being returned.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideMessengerConversationRepository(api, historyDao, messengerDao, cardDao, outbox));
  }
}
