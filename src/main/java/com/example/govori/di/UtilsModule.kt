/*
 * Builds the application-wide singletons for preferences, speech, networking, sync, the outbox and
 * the messenger features. SyncService sits at the centre: it is built from the DAOs and
 * PrefsManager, then wrapped by thin API adapters for messenger settings, participants,
 * conversations and messages. OutboxDispatcher takes SyncService plus the DAOs and reaches the
 * conversation repository through the ConversationOutbox adapter. The messenger repositories
 * combine one such API adapter with local storage from PrefsManager or MessengerDao. Every
 * provider is a singleton, so each object is built once per application graph and shared by all
 * consumers.
 */
package com.example.govori.di

import android.content.Context
import com.example.govori.api.ApiService
import com.example.govori.data.BillingUsageEventDao
import com.example.govori.data.CardDao
import com.example.govori.data.CategoryDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.GroupDao
import com.example.govori.data.MessengerDao
import com.example.govori.data.OutboxDao
import com.example.govori.data.SetDao
import com.example.govori.messenger.ConversationOutbox
import com.example.govori.messenger.DaoMessengerParticipantVoicesStore
import com.example.govori.messenger.LocalVirtualInterlocutorRepository
import com.example.govori.messenger.MessengerConversationRepository
import com.example.govori.messenger.MessengerConversationsRepository
import com.example.govori.messenger.MessengerParticipantsRepository
import com.example.govori.messenger.MessengerSettingsRepository
import com.example.govori.messenger.OutboxDispatcherConversationOutbox
import com.example.govori.messenger.PrefsMessengerParticipantsCache
import com.example.govori.messenger.PrefsMessengerSettingsStore
import com.example.govori.messenger.SyncServiceConversationMessagesApi
import com.example.govori.messenger.SyncServiceMessengerConversationsApi
import com.example.govori.messenger.SyncServiceMessengerParticipantsApi
import com.example.govori.messenger.SyncServiceMessengerSettingsApi
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.services.UpdateService
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.TtsHelper
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object UtilsModule {
    
    @Provides
    @Singleton
    fun providePrefsManager(
        @ApplicationContext context: Context
    ): PrefsManager {
        return PrefsManager(context)
    }
    
    /**
     * A single TtsHelper serves the whole app, so every screen shares the same TtsHelper instance.
     */
    @Provides
    @Singleton
    fun provideTtsHelper(
        @ApplicationContext context: Context
    ): TtsHelper {
        return TtsHelper(context)
    }
    
    /**
     * This singleton is separate from the per-activity ApiService that AppContainer creates for
     * itself.
     */
    @Provides
    @Singleton
    fun provideApiService(): ApiService {
        return ApiService()
    }
    
    /**
     * The arguments are positional and do not follow the parameter order: prefsManager goes sixth,
     * between communicatorHistoryDao and groupDao. Any reordering here must still match
     * SyncService's constructor.
     */
    @Provides
    @Singleton
    fun provideSyncService(
        @ApplicationContext context: Context,
        cardDao: CardDao,
        categoryDao: CategoryDao,
        setDao: SetDao,
        communicatorHistoryDao: CommunicatorHistoryDao,
        billingUsageEventDao: BillingUsageEventDao,
        outboxDao: OutboxDao,
        groupDao: GroupDao,
        messengerDao: MessengerDao,
        prefsManager: PrefsManager
    ): SyncService {
        return SyncService(
            context, cardDao, categoryDao, setDao, communicatorHistoryDao,
            prefsManager, groupDao, billingUsageEventDao, outboxDao, messengerDao
        )
    }

    /**
     * Settings are kept locally through PrefsManager and exchanged remotely through SyncService.
     */
    @Provides
    @Singleton
    fun provideMessengerSettingsRepository(
        prefsManager: PrefsManager,
        syncService: SyncService
    ): MessengerSettingsRepository {
        return MessengerSettingsRepository(
            PrefsMessengerSettingsStore(prefsManager),
            SyncServiceMessengerSettingsApi(syncService)
        )
    }

    /**
     * Participants combine a SyncService-backed API, a preferences cache and voice data kept in
     * MessengerDao.
     */
    @Provides
    @Singleton
    fun provideMessengerParticipantsRepository(
        syncService: SyncService,
        prefsManager: PrefsManager,
        messengerDao: MessengerDao
    ): MessengerParticipantsRepository {
        return MessengerParticipantsRepository(
            SyncServiceMessengerParticipantsApi(syncService),
            PrefsMessengerParticipantsCache(prefsManager),
            DaoMessengerParticipantVoicesStore(messengerDao)
        )
    }

    /**
     * This repository is built only from local DAOs, with no network dependency, and the
     * conversations repository receives it as a collaborator.
     */
    @Provides
    @Singleton
    fun provideLocalVirtualInterlocutorRepository(
        messengerDao: MessengerDao,
        historyDao: CommunicatorHistoryDao
    ): LocalVirtualInterlocutorRepository {
        return LocalVirtualInterlocutorRepository(messengerDao, historyDao)
    }

    /**
     * Conversation lists are built from the SyncService API, MessengerDao and the local virtual
     * interlocutor repository.
     */
    @Provides
    @Singleton
    fun provideMessengerConversationsRepository(
        syncService: SyncService,
        messengerDao: MessengerDao,
        localVirtual: LocalVirtualInterlocutorRepository
    ): MessengerConversationsRepository {
        return MessengerConversationsRepository(
            SyncServiceMessengerConversationsApi(syncService),
            messengerDao,
            localVirtual
        )
    }

    // Adapts the outbox dispatcher to the narrow interface the conversation repository needs.
    @Provides
    @Singleton
    fun provideConversationOutbox(
        outbox: OutboxDispatcher
    ): ConversationOutbox {
        return OutboxDispatcherConversationOutbox(outbox)
    }

    /**
     * This repository depends on the ConversationOutbox interface, not OutboxDispatcher, so it
     * sees only what the adapter above exposes.
     */
    @Provides
    @Singleton
    fun provideMessengerConversationRepository(
        syncService: SyncService,
        historyDao: CommunicatorHistoryDao,
        messengerDao: MessengerDao,
        cardDao: CardDao,
        outbox: ConversationOutbox
    ): MessengerConversationRepository {
        return MessengerConversationRepository(
            historyDao,
            messengerDao,
            cardDao,
            SyncServiceConversationMessagesApi(syncService),
            outbox
        )
    }

    /**
     * The dispatcher is started as soon as it is created. Because of singleton scope, start() runs
     * once, on first injection, and every consumer receives an instance on which start() has
     * already been called.
     */
    @Provides
    @Singleton
    fun provideOutboxDispatcher(
        @ApplicationContext context: Context,
        outboxDao: OutboxDao,
        cardDao: CardDao,
        categoryDao: CategoryDao,
        communicatorHistoryDao: CommunicatorHistoryDao,
        billingUsageEventDao: BillingUsageEventDao,
        setDao: SetDao,
        syncService: SyncService,
        prefsManager: PrefsManager
    ): OutboxDispatcher {
        return OutboxDispatcher(
            context,
            outboxDao,
            cardDao,
            categoryDao,
            communicatorHistoryDao,
            billingUsageEventDao,
            setDao,
            syncService,
            prefsManager
        ).also { it.start() }
    }
    
    /**
     * Like the ApiService, this instance is distinct from the one AppContainer builds lazily for
     * each activity.
     */
    @Provides
    @Singleton
    fun provideUpdateService(
        @ApplicationContext context: Context
    ): UpdateService {
        return UpdateService(context)
    }
}
