/*
 * Produces a MessengerParticipantsRepository from a SyncService, a PrefsManager and a
 * MessengerDao. get resolves the three providers in that order and passes the objects to
 * UtilsModule.INSTANCE. The static provide method does the same for callers that already hold the
 * objects, and both paths fail with a NullPointerException if the module returns null.
 */
package com.example.govori.di;

import com.example.govori.data.MessengerDao;
import com.example.govori.messenger.MessengerParticipantsRepository;
import com.example.govori.network.SyncService;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideMessengerParticipantsRepositoryFactory implements Factory<MessengerParticipantsRepository> {
  private final Provider<SyncService> syncServiceProvider;

  /**
   * The constructor, create and get all keep the order sync service, prefs manager, messenger DAO,
   * which has to stay aligned with the module method's parameter order.
   */
  private final Provider<PrefsManager> prefsManagerProvider;

  private final Provider<MessengerDao> messengerDaoProvider;

  public UtilsModule_ProvideMessengerParticipantsRepositoryFactory(
      Provider<SyncService> syncServiceProvider, Provider<PrefsManager> prefsManagerProvider,
      Provider<MessengerDao> messengerDaoProvider) {
    this.syncServiceProvider = syncServiceProvider;
    this.prefsManagerProvider = prefsManagerProvider;
    this.messengerDaoProvider = messengerDaoProvider;
  }

  @Override
  public MessengerParticipantsRepository get() {
    // Nothing is cached; every call goes back through all three providers and the module.
    return provideMessengerParticipantsRepository(syncServiceProvider.get(), prefsManagerProvider.get(), messengerDaoProvider.get());
  }

  public static UtilsModule_ProvideMessengerParticipantsRepositoryFactory create(
      Provider<SyncService> syncServiceProvider, Provider<PrefsManager> prefsManagerProvider,
      Provider<MessengerDao> messengerDaoProvider) {
    return new UtilsModule_ProvideMessengerParticipantsRepositoryFactory(syncServiceProvider, prefsManagerProvider, messengerDaoProvider);
  }

  public static MessengerParticipantsRepository provideMessengerParticipantsRepository(
      SyncService api, PrefsManager prefs, MessengerDao messengerDao) {
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideMessengerParticipantsRepository(api, prefs, messengerDao));
  }
}
