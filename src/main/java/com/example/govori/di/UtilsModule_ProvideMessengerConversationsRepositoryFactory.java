/*
 * Yields a MessengerConversationsRepository assembled from a SyncService, a MessengerDao and a
 * LocalVirtualInterlocutorRepository, the last being itself one of the module's provided types.
 * When the factory is built through create, get resolves all three providers and forwards the
 * results to UtilsModule.INSTANCE, checking the returned repository for null.
 */
package com.example.govori.di;

import com.example.govori.data.MessengerDao;
import com.example.govori.messenger.LocalVirtualInterlocutorRepository;
import com.example.govori.messenger.MessengerConversationsRepository;
import com.example.govori.network.SyncService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideMessengerConversationsRepositoryFactory implements Factory<MessengerConversationsRepository> {
  private final Provider<SyncService> syncServiceProvider;

  private final Provider<MessengerDao> messengerDaoProvider;

  /**
   * Whether this provider hands out a shared or a fresh local repository is decided by whoever
   * passes it in, not by this class.
   */
  private final Provider<LocalVirtualInterlocutorRepository> localVirtualProvider;

  public UtilsModule_ProvideMessengerConversationsRepositoryFactory(
      Provider<SyncService> syncServiceProvider, Provider<MessengerDao> messengerDaoProvider,
      Provider<LocalVirtualInterlocutorRepository> localVirtualProvider) {
    this.syncServiceProvider = syncServiceProvider;
    this.messengerDaoProvider = messengerDaoProvider;
    this.localVirtualProvider = localVirtualProvider;
  }

  @Override
  public MessengerConversationsRepository get() {
    // Each call re-resolves all three providers in argument order: sync service, messenger DAO,
    // then local repository.
    return provideMessengerConversationsRepository(syncServiceProvider.get(), messengerDaoProvider.get(), localVirtualProvider.get());
  }

  public static UtilsModule_ProvideMessengerConversationsRepositoryFactory create(
      Provider<SyncService> syncServiceProvider, Provider<MessengerDao> messengerDaoProvider,
      Provider<LocalVirtualInterlocutorRepository> localVirtualProvider) {
    return new UtilsModule_ProvideMessengerConversationsRepositoryFactory(syncServiceProvider, messengerDaoProvider, localVirtualProvider);
  }

  public static MessengerConversationsRepository provideMessengerConversationsRepository(
      SyncService api, MessengerDao messengerDao, LocalVirtualInterlocutorRepository localVirtual) {
    // A null from the module method raises a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideMessengerConversationsRepository(api, messengerDao, localVirtual));
  }
}
