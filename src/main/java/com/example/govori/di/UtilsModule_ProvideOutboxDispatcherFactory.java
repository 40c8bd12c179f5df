/*
 * Creates an OutboxDispatcher from nine inputs: an Android Context, six DAOs (outbox, card,
 * category, communicator history, billing usage event and set), the SyncService and the
 * PrefsManager. get resolves every provider and passes the results in one call to
 * UtilsModule.INSTANCE.provideOutboxDispatcher, whose result is null-checked. The same
 * nine-parameter order runs through the constructor, create, get and the static method. Adding or
 * reordering a dependency therefore means editing all four together.
 */
package com.example.govori.di;

import android.content.Context;

import com.example.govori.data.BillingUsageEventDao;
import com.example.govori.data.CardDao;
import com.example.govori.data.CategoryDao;
import com.example.govori.data.CommunicatorHistoryDao;
import com.example.govori.data.OutboxDao;
import com.example.govori.data.SetDao;
import com.example.govori.network.SyncService;
import com.example.govori.outbox.OutboxDispatcher;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_ProvideOutboxDispatcherFactory implements Factory<OutboxDispatcher> {
  /**
   * Which Context is bound to this provider is decided by whatever builds this factory.
   */
  private final Provider<Context> contextProvider;

  private final Provider<OutboxDao> outboxDaoProvider;

  private final Provider<CardDao> cardDaoProvider;

  private final Provider<CategoryDao> categoryDaoProvider;

  private final Provider<CommunicatorHistoryDao> communicatorHistoryDaoProvider;

  private final Provider<BillingUsageEventDao> billingUsageEventDaoProvider;

  private final Provider<SetDao> setDaoProvider;

  /**
   * If this provider is backed by the SyncService factory in this package, resolving it also pulls
   * that factory's ten inputs, several of which are the same DAOs listed above.
   */
  private final Provider<SyncService> syncServiceProvider;

  private final Provider<PrefsManager> prefsManagerProvider;

  public UtilsModule_ProvideOutboxDispatcherFactory(Provider<Context> contextProvider,
      Provider<OutboxDao> outboxDaoProvider, Provider<CardDao> cardDaoProvider,
      Provider<CategoryDao> categoryDaoProvider,
      Provider<CommunicatorHistoryDao> communicatorHistoryDaoProvider,
      Provider<BillingUsageEventDao> billingUsageEventDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<SyncService> syncServiceProvider, Provider<PrefsManager> prefsManagerProvider) {
    this.contextProvider = contextProvider;
    this.outboxDaoProvider = outboxDaoProvider;
    this.cardDaoProvider = cardDaoProvider;
    this.categoryDaoProvider = categoryDaoProvider;
    this.communicatorHistoryDaoProvider = communicatorHistoryDaoProvider;
    this.billingUsageEventDaoProvider = billingUsageEventDaoProvider;
    this.setDaoProvider = setDaoProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.prefsManagerProvider = prefsManagerProvider;
  }

  @Override
  public OutboxDispatcher get() {
    // Nine provider lookups happen on every call, in parameter order from Context to PrefsManager.
    // An exception from any of them stops the call before the module method runs.
    return provideOutboxDispatcher(contextProvider.get(), outboxDaoProvider.get(), cardDaoProvider.get(), categoryDaoProvider.get(), communicatorHistoryDaoProvider.get(), billingUsageEventDaoProvider.get(), setDaoProvider.get(), syncServiceProvider.get(), prefsManagerProvider.get());
  }

  public static UtilsModule_ProvideOutboxDispatcherFactory create(Provider<Context> contextProvider,
      Provider<OutboxDao> outboxDaoProvider, Provider<CardDao> cardDaoProvider,
      Provider<CategoryDao> categoryDaoProvider,
      Provider<CommunicatorHistoryDao> communicatorHistoryDaoProvider,
      Provider<BillingUsageEventDao> billingUsageEventDaoProvider, Provider<SetDao> setDaoProvider,
      Provider<SyncService> syncServiceProvider, Provider<PrefsManager> prefsManagerProvider) {
    return new UtilsModule_ProvideOutboxDispatcherFactory(contextProvider, outboxDaoProvider, cardDaoProvider, categoryDaoProvider, communicatorHistoryDaoProvider, billingUsageEventDaoProvider, setDaoProvider, syncServiceProvider, prefsManagerProvider);
  }

  public static OutboxDispatcher provideOutboxDispatcher(Context context, OutboxDao outboxDao,
      CardDao cardDao, CategoryDao categoryDao, CommunicatorHistoryDao communicatorHistoryDao,
      BillingUsageEventDao billingUsageEventDao, SetDao setDao, SyncService syncService,
      PrefsManager prefsManager) {
    // checkNotNullFromProvides turns a null dispatcher from the module into a NullPointerException
    // at this point.
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideOutboxDispatcher(context, outboxDao, cardDao, categoryDao, communicatorHistoryDao, billingUsageEventDao, setDao, syncService, prefsManager));
  }
}
