/*
 * Builds a LocalVirtualInterlocutorRepository on demand by pulling a MessengerDao and a
 * CommunicatorHistoryDao from their providers and passing them to the matching method on
 * UtilsModule.INSTANCE. Callers either build the factory with create and call get, or call the
 * static provide method directly when they already hold both DAOs.
 */
package com.example.govori.di;

import com.example.govori.data.CommunicatorHistoryDao;
import com.example.govori.data.MessengerDao;
import com.example.govori.messenger.LocalVirtualInterlocutorRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideLocalVirtualInterlocutorRepositoryFactory implements Factory<LocalVirtualInterlocutorRepository> {
  /**
   * Providers are kept unresolved, so get asks each one again on every call and the factory keeps
   * no repository between calls.
   */
  private final Provider<MessengerDao> messengerDaoProvider;

  private final Provider<CommunicatorHistoryDao> historyDaoProvider;

  public UtilsModule_ProvideLocalVirtualInterlocutorRepositoryFactory(
      Provider<MessengerDao> messengerDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider) {
    this.messengerDaoProvider = messengerDaoProvider;
    this.historyDaoProvider = historyDaoProvider;
  }

  @Override
  public LocalVirtualInterlocutorRepository get() {
    return provideLocalVirtualInterlocutorRepository(messengerDaoProvider.get(), historyDaoProvider.get());
  }

  public static UtilsModule_ProvideLocalVirtualInterlocutorRepositoryFactory create(
      Provider<MessengerDao> messengerDaoProvider,
      Provider<CommunicatorHistoryDao> historyDaoProvider) {
    return new UtilsModule_ProvideLocalVirtualInterlocutorRepositoryFactory(messengerDaoProvider, historyDaoProvider);
  }

  public static LocalVirtualInterlocutorRepository provideLocalVirtualInterlocutorRepository(
      MessengerDao messengerDao, CommunicatorHistoryDao historyDao) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null repository never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideLocalVirtualInterlocutorRepository(messengerDao, historyDao));
  }
}
