/*
 * Builds SelectedCardsViewModel instances from nine providers, one for each constructor argument.
 * The constructor, or the static create, stores the providers. Each call to get then asks every
 * provider for a value and passes the nine values to newInstance, which calls the ViewModel
 * constructor. Nothing is cached here, so every get yields a separate ViewModel, while the
 * dependencies are whatever the providers return at that moment.
 */
package com.example.govori.presentation.viewmodel;

import com.example.govori.api.ApiService;
import com.example.govori.data.CardDao;
import com.example.govori.data.CommunicatorHistoryDao;
import com.example.govori.data.SetDao;
import com.example.govori.messenger.ConversationComposeSession;
import com.example.govori.network.SyncService;
import com.example.govori.outbox.OutboxDispatcher;
import com.example.govori.utils.PrefsManager;
import com.example.govori.utils.TtsHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SelectedCardsViewModel_Factory implements Factory<SelectedCardsViewModel> {
  /**
   * The provider fields are final and set once in the constructor; get reads them but never
   * replaces them.
   */
  private final Provider<CardDao> cardDaoProvider;

  private final Provider<CommunicatorHistoryDao> historyDaoProvider;

  private final Provider<SetDao> setDaoProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<TtsHelper> ttsHelperProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<SyncService> syncServiceProvider;

  private final Provider<OutboxDispatcher> outboxProvider;

  private final Provider<ConversationComposeSession> conversationComposeProvider;

  /**
   * Stores the providers without calling them, so no dependency is created until get runs.
   */
  public SelectedCardsViewModel_Factory(Provider<CardDao> cardDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<ApiService> apiServiceProvider, Provider<TtsHelper> ttsHelperProvider,
      Provider<PrefsManager> prefsProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider,
      Provider<ConversationComposeSession> conversationComposeProvider) {
    this.cardDaoProvider = cardDaoProvider;
    this.historyDaoProvider = historyDaoProvider;
    this.setDaoProvider = setDaoProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.ttsHelperProvider = ttsHelperProvider;
    this.prefsProvider = prefsProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.outboxProvider = outboxProvider;
    this.conversationComposeProvider = conversationComposeProvider;
  }

  @Override
  public SelectedCardsViewModel get() {
    // Java evaluates the arguments left to right, so the providers are queried in the order
    // written; if one throws, the later providers are not called and no ViewModel is built.
    return newInstance(cardDaoProvider.get(), historyDaoProvider.get(), setDaoProvider.get(), apiServiceProvider.get(), ttsHelperProvider.get(), prefsProvider.get(), syncServiceProvider.get(), outboxProvider.get(), conversationComposeProvider.get());
  }

  /**
   * Unlike the key-set factories, which share one instance, this returns a new factory on every
   * call.
   */
  public static SelectedCardsViewModel_Factory create(Provider<CardDao> cardDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<ApiService> apiServiceProvider, Provider<TtsHelper> ttsHelperProvider,
      Provider<PrefsManager> prefsProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider,
      Provider<ConversationComposeSession> conversationComposeProvider) {
    return new SelectedCardsViewModel_Factory(cardDaoProvider, historyDaoProvider, setDaoProvider, apiServiceProvider, ttsHelperProvider, prefsProvider, syncServiceProvider, outboxProvider, conversationComposeProvider);
  }

  /**
   * Lets a caller that already holds the nine dependencies build the ViewModel without providers;
   * get goes through this too, so both paths construct it the same way.
   */
  public static SelectedCardsViewModel newInstance(CardDao cardDao,
      CommunicatorHistoryDao historyDao, SetDao setDao, ApiService apiService, TtsHelper ttsHelper,
      PrefsManager prefs, SyncService syncService, OutboxDispatcher outbox,
      ConversationComposeSession conversationCompose) {
    return new SelectedCardsViewModel(cardDao, historyDao, setDao, apiService, ttsHelper, prefs, syncService, outbox, conversationCompose);
  }
}
