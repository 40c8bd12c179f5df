/*
 * Builds a CategoryViewModel from six providers: category, card and set DAOs, preferences, sync
 * service and outbox dispatcher. The constructor, or create, keeps the providers without calling
 * them. Each get fetches one value from every provider and passes them to newInstance, which
 * invokes the constructor, so every call returns a separate ViewModel. No state is shared between
 * calls apart from the stored providers.
 */
package com.example.govori.ui.viewmodels;

import com.example.govori.data.CardDao;
import com.example.govori.data.CategoryDao;
import com.example.govori.data.SetDao;
import com.example.govori.network.SyncService;
import com.example.govori.outbox.OutboxDispatcher;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CategoryViewModel_Factory implements Factory<CategoryViewModel> {
  /**
   * All six provider fields are final and assigned once, so the factory stays unchanged after it
   * is built.
   */
  private final Provider<CategoryDao> categoryDaoProvider;

  private final Provider<CardDao> cardDaoProvider;

  private final Provider<SetDao> setDaoProvider;

  private final Provider<PrefsManager> prefsManagerProvider;

  private final Provider<SyncService> syncServiceProvider;

  private final Provider<OutboxDispatcher> outboxProvider;

  public CategoryViewModel_Factory(Provider<CategoryDao> categoryDaoProvider,
      Provider<CardDao> cardDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider) {
    this.categoryDaoProvider = categoryDaoProvider;
    this.cardDaoProvider = cardDaoProvider;
    this.setDaoProvider = setDaoProvider;
    this.prefsManagerProvider = prefsManagerProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public CategoryViewModel get() {
    // The providers are invoked left to right in the constructor's parameter order. A failure in
    // one propagates and skips the providers after it.
    return newInstance(categoryDaoProvider.get(), cardDaoProvider.get(), setDaoProvider.get(), prefsManagerProvider.get(), syncServiceProvider.get(), outboxProvider.get());
  }

  /**
   * Each call allocates a new factory; unlike the KeyModule factories there is no shared instance.
   */
  public static CategoryViewModel_Factory create(Provider<CategoryDao> categoryDaoProvider,
      Provider<CardDao> cardDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<PrefsManager> prefsManagerProvider, Provider<SyncService> syncServiceProvider,
      Provider<OutboxDispatcher> outboxProvider) {
    return new CategoryViewModel_Factory(categoryDaoProvider, cardDaoProvider, setDaoProvider, prefsManagerProvider, syncServiceProvider, outboxProvider);
  }

  /**
   * Builds the ViewModel directly from ready dependencies; get delegates here, so construction
   * happens in one place.
   */
  public static CategoryViewModel newInstance(CategoryDao categoryDao, CardDao cardDao,
      SetDao setDao, PrefsManager prefsManager, SyncService syncService, OutboxDispatcher outbox) {
    return new CategoryViewModel(categoryDao, cardDao, setDao, prefsManager, syncService, outbox);
  }
}
