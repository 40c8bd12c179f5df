/*
 * Supplies MessengerRealtimeClient objects to Dagger from a PrefsManager, a SyncService and the
 * messenger conversations repository. The factory holds the three providers. Each get() resolves
 * them in that order and builds a new client through newInstance, whose parameter order matches
 * the client constructor.
 */
package com.example.govori.network;

import com.example.govori.messenger.MessengerConversationsRepository;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MessengerRealtimeClient_Factory implements Factory<MessengerRealtimeClient> {
  private final Provider<PrefsManager> prefsProvider;

  private final Provider<SyncService> syncServiceProvider;

  private final Provider<MessengerConversationsRepository> conversationsRepositoryProvider;

  public MessengerRealtimeClient_Factory(Provider<PrefsManager> prefsProvider,
      Provider<SyncService> syncServiceProvider,
      Provider<MessengerConversationsRepository> conversationsRepositoryProvider) {
    this.prefsProvider = prefsProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.conversationsRepositoryProvider = conversationsRepositoryProvider;
  }

  @Override
  public MessengerRealtimeClient get() {
    // Each call constructs a new client, and this factory keeps no reference to clients it has
    // already returned.
    return newInstance(prefsProvider.get(), syncServiceProvider.get(), conversationsRepositoryProvider.get());
  }

  public static MessengerRealtimeClient_Factory create(Provider<PrefsManager> prefsProvider,
      Provider<SyncService> syncServiceProvider,
      Provider<MessengerConversationsRepository> conversationsRepositoryProvider) {
    // Does the same as the public constructor, offered as a static entry point that takes the same
    // three providers.
    return new MessengerRealtimeClient_Factory(prefsProvider, syncServiceProvider, conversationsRepositoryProvider);
  }

  public static MessengerRealtimeClient newInstance(PrefsManager prefs,
      SyncService syncService, MessengerConversationsRepository conversationsRepository) {
    return new MessengerRealtimeClient(prefs, syncService, conversationsRepository);
  }
}
