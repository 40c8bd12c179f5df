/*
 * Builds MainViewModel objects for Dagger by holding one Provider for each of the twenty-two
 * constructor dependencies and resolving them only when an instance is asked for. The constructor,
 * reached through create, just stores the providers, so setting up the factory asks for no
 * dependency at all. Each get call then pulls one value from every provider and hands them to
 * newInstance, which calls the MainViewModel constructor directly. A caller that already holds
 * resolved dependencies can use newInstance by itself and skip the providers.
 */
package com.example.govori.viewmodel;

import android.content.Context;

import com.example.govori.api.ApiService;
import com.example.govori.data.CardDao;
import com.example.govori.data.CategoryDao;
import com.example.govori.data.CommunicatorHistoryDao;
import com.example.govori.data.SetDao;
import com.example.govori.data.repository.WorkspaceGroupsRepository;
import com.example.govori.domain.repository.CardsRepository;
import com.example.govori.domain.repository.SetsRepository;
import com.example.govori.domain.usecase.AdoptServerAccountOnSignInUseCase;
import com.example.govori.domain.usecase.MigrateLocalGroupToServerUseCase;
import com.example.govori.domain.usecase.PromoteLocalVirtualInterlocutorUseCase;
import com.example.govori.messenger.ConversationComposeSession;
import com.example.govori.messenger.MessengerConversationRepository;
import com.example.govori.messenger.MessengerConversationsRepository;
import com.example.govori.messenger.MessengerParticipantsRepository;
import com.example.govori.messenger.MessengerSettingsRepository;
import com.example.govori.network.MessengerRealtimeClient;
import com.example.govori.network.SyncService;
import com.example.govori.outbox.OutboxDispatcher;
import com.example.govori.utils.PrefsManager;
import com.example.govori.utils.TtsHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * Each field keeps a Provider rather than a resolved object, so every get asks it again; whether
   * that returns a shared object or a fresh one depends on how the provider's type is bound, not
   * on this class.
   */
  private final Provider<CardDao> cardDaoProvider;

  private final Provider<CategoryDao> categoryDaoProvider;

  private final Provider<CommunicatorHistoryDao> historyDaoProvider;

  private final Provider<SetDao> setDaoProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<TtsHelper> ttsHelperProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<SyncService> syncServiceProvider;

  private final Provider<OutboxDispatcher> outboxProvider;

  private final Provider<WorkspaceGroupsRepository> workspaceGroupsProvider;

  private final Provider<MigrateLocalGroupToServerUseCase> migrateLocalGroupToServerProvider;

  private final Provider<AdoptServerAccountOnSignInUseCase> adoptServerAccountOnSignInProvider;

  private final Provider<PromoteLocalVirtualInterlocutorUseCase> promoteLocalVirtualInterlocutorProvider;

  private final Provider<MessengerSettingsRepository> messengerSettingsRepositoryProvider;

  private final Provider<MessengerParticipantsRepository> messengerParticipantsRepositoryProvider;

  private final Provider<MessengerConversationsRepository> messengerConversationsRepositoryProvider;

  private final Provider<MessengerConversationRepository> messengerConversationRepositoryProvider;

  private final Provider<CardsRepository> cardsRepositoryProvider;

  private final Provider<SetsRepository> setsRepositoryProvider;

  private final Provider<ConversationComposeSession> conversationComposeProvider;

  private final Provider<MessengerRealtimeClient> messengerRealtimeProvider;

  /**
   * Supplies the Context given as the last MainViewModel constructor argument; like the other
   * providers it is read only inside get.
   */
  private final Provider<Context> appContextProvider;

  /**
   * Only stores the providers and calls none of them, so building the factory triggers no DAO,
   * repository, network or speech object creation; the parameter order matches create and the
   * field order.
   */
  public MainViewModel_Factory(Provider<CardDao> cardDaoProvider,
      Provider<CategoryDao> categoryDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<ApiService> apiServiceProvider, Provider<TtsHelper> ttsHelperProvider,
      Provider<PrefsManager> prefsProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider,
      Provider<WorkspaceGroupsRepository> workspaceGroupsProvider,
      Provider<MigrateLocalGroupToServerUseCase> migrateLocalGroupToServerProvider,
      Provider<AdoptServerAccountOnSignInUseCase> adoptServerAccountOnSignInProvider,
      Provider<PromoteLocalVirtualInterlocutorUseCase> promoteLocalVirtualInterlocutorProvider,
      Provider<MessengerSettingsRepository> messengerSettingsRepositoryProvider,
      Provider<MessengerParticipantsRepository> messengerParticipantsRepositoryProvider,
      Provider<MessengerConversationsRepository> messengerConversationsRepositoryProvider,
      Provider<MessengerConversationRepository> messengerConversationRepositoryProvider,
      Provider<CardsRepository> cardsRepositoryProvider,
      Provider<SetsRepository> setsRepositoryProvider,
      Provider<ConversationComposeSession> conversationComposeProvider,
      Provider<MessengerRealtimeClient> messengerRealtimeProvider,
      Provider<Context> appContextProvider) {
    this.cardDaoProvider = cardDaoProvider;
    this.categoryDaoProvider = categoryDaoProvider;
    this.historyDaoProvider = historyDaoProvider;
    this.setDaoProvider = setDaoProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.ttsHelperProvider = ttsHelperProvider;
    this.prefsProvider = prefsProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.outboxProvider = outboxProvider;
    this.workspaceGroupsProvider = workspaceGroupsProvider;
    this.migrateLocalGroupToServerProvider = migrateLocalGroupToServerProvider;
    this.adoptServerAccountOnSignInProvider = adoptServerAccountOnSignInProvider;
    this.promoteLocalVirtualInterlocutorProvider = promoteLocalVirtualInterlocutorProvider;
    this.messengerSettingsRepositoryProvider = messengerSettingsRepositoryProvider;
    this.messengerParticipantsRepositoryProvider = messengerParticipantsRepositoryProvider;
    this.messengerConversationsRepositoryProvider = messengerConversationsRepositoryProvider;
    this.messengerConversationRepositoryProvider = messengerConversationRepositoryProvider;
    this.cardsRepositoryProvider = cardsRepositoryProvider;
    this.setsRepositoryProvider = setsRepositoryProvider;
    this.conversationComposeProvider = conversationComposeProvider;
    this.messengerRealtimeProvider = messengerRealtimeProvider;
    // The fields are final and all are set before the constructor returns, so the provider set of
    // a factory never changes afterwards and one factory can serve many get calls.
    this.appContextProvider = appContextProvider;
  }

  /**
   * Factory extends Provider, so this method lets the factory be passed anywhere a Provider of
   * MainViewModel is expected.
   */
  @Override
  public MainViewModel get() {
    // Java evaluates arguments left to right, so dependencies are resolved in exactly this order,
    // card DAO first and app context last; if one provider throws, the later ones are never asked
    // and no MainViewModel is built. Each call ends in a new constructor call, so two get calls
    // return two distinct view models.
    return newInstance(cardDaoProvider.get(), categoryDaoProvider.get(), historyDaoProvider.get(), setDaoProvider.get(), apiServiceProvider.get(), ttsHelperProvider.get(), prefsProvider.get(), syncServiceProvider.get(), outboxProvider.get(), workspaceGroupsProvider.get(), migrateLocalGroupToServerProvider.get(), adoptServerAccountOnSignInProvider.get(), promoteLocalVirtualInterlocutorProvider.get(), messengerSettingsRepositoryProvider.get(), messengerParticipantsRepositoryProvider.get(), messengerConversationsRepositoryProvider.get(), messengerConversationRepositoryProvider.get(), cardsRepositoryProvider.get(), setsRepositoryProvider.get(), conversationComposeProvider.get(), messengerRealtimeProvider.get(), appContextProvider.get());
  }

  /**
   * Static entry point that only forwards to the constructor, so the factory it returns holds
   * exactly the provider references passed in, with nothing resolved yet.
   */
  public static MainViewModel_Factory create(Provider<CardDao> cardDaoProvider,
      Provider<CategoryDao> categoryDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<ApiService> apiServiceProvider, Provider<TtsHelper> ttsHelperProvider,
      Provider<PrefsManager> prefsProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider,
      Provider<WorkspaceGroupsRepository> workspaceGroupsProvider,
      Provider<MigrateLocalGroupToServerUseCase> migrateLocalGroupToServerProvider,
      Provider<AdoptServerAccountOnSignInUseCase> adoptServerAccountOnSignInProvider,
      Provider<PromoteLocalVirtualInterlocutorUseCase> promoteLocalVirtualInterlocutorProvider,
      Provider<MessengerSettingsRepository> messengerSettingsRepositoryProvider,
      Provider<MessengerParticipantsRepository> messengerParticipantsRepositoryProvider,
      Provider<MessengerConversationsRepository> messengerConversationsRepositoryProvider,
      Provider<MessengerConversationRepository> messengerConversationRepositoryProvider,
      Provider<CardsRepository> cardsRepositoryProvider,
      Provider<SetsRepository> setsRepositoryProvider,
      Provider<ConversationComposeSession> conversationComposeProvider,
      Provider<MessengerRealtimeClient> messengerRealtimeProvider,
      Provider<Context> appContextProvider) {
    // Same argument order as the constructor; a swap between two parameters of the same Provider
    // type would compile yet wire the wrong dependency.
    return new MainViewModel_Factory(cardDaoProvider, categoryDaoProvider, historyDaoProvider, setDaoProvider, apiServiceProvider, ttsHelperProvider, prefsProvider, syncServiceProvider, outboxProvider, workspaceGroupsProvider, migrateLocalGroupToServerProvider, adoptServerAccountOnSignInProvider, promoteLocalVirtualInterlocutorProvider, messengerSettingsRepositoryProvider, messengerParticipantsRepositoryProvider, messengerConversationsRepositoryProvider, messengerConversationRepositoryProvider, cardsRepositoryProvider, setsRepositoryProvider, conversationComposeProvider, messengerRealtimeProvider, appContextProvider);
  }

  /**
   * Takes dependencies that are already resolved, so no provider is touched here; the argument
   * order has to line up with the MainViewModel constructor.
   */
  public static MainViewModel newInstance(CardDao cardDao, CategoryDao categoryDao,
      CommunicatorHistoryDao historyDao, SetDao setDao, ApiService apiService, TtsHelper ttsHelper,
      PrefsManager prefs, SyncService syncService, OutboxDispatcher outbox,
      WorkspaceGroupsRepository workspaceGroups,
      MigrateLocalGroupToServerUseCase migrateLocalGroupToServer,
      AdoptServerAccountOnSignInUseCase adoptServerAccountOnSignIn,
      PromoteLocalVirtualInterlocutorUseCase promoteLocalVirtualInterlocutor,
      MessengerSettingsRepository messengerSettingsRepository,
      MessengerParticipantsRepository messengerParticipantsRepository,
      MessengerConversationsRepository messengerConversationsRepository,
      MessengerConversationRepository messengerConversationRepository, CardsRepository cardsRepository,
      SetsRepository setsRepository, ConversationComposeSession conversationCompose,
      MessengerRealtimeClient messengerRealtime, Context appContext) {
    // A new view model is created on every call and nothing here caches it, so any reuse of one
    // instance has to happen in whatever keeps the returned object.
    return new MainViewModel(cardDao, categoryDao, historyDao, setDao, apiService, ttsHelper, prefs, syncService, outbox, workspaceGroups, migrateLocalGroupToServer, adoptServerAccountOnSignIn, promoteLocalVirtualInterlocutor, messengerSettingsRepository, messengerParticipantsRepository, messengerConversationsRepository, messengerConversationRepository, cardsRepository, setsRepository, conversationCompose, messengerRealtime, appContext);
  }
}
