package com.example.govori.di;

import com.example.govori.messenger.ConversationOutbox;
import com.example.govori.outbox.OutboxDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the conversation outbox adapter over the shared dispatcher.
 */
public final class UtilsModule_ProvideConversationOutboxFactory implements Factory<ConversationOutbox> {
  private final Provider<OutboxDispatcher> outboxProvider;

  public UtilsModule_ProvideConversationOutboxFactory(Provider<OutboxDispatcher> outboxProvider) {
    this.outboxProvider = outboxProvider;
  }

  @Override
  public ConversationOutbox get() {
    return provideConversationOutbox(outboxProvider.get());
  }

  public static UtilsModule_ProvideConversationOutboxFactory create(Provider<OutboxDispatcher> outboxProvider) {
    return new UtilsModule_ProvideConversationOutboxFactory(outboxProvider);
  }

  public static ConversationOutbox provideConversationOutbox(OutboxDispatcher outbox) {
    return Preconditions.checkNotNullFromProvides(UtilsModule.INSTANCE.provideConversationOutbox(outbox));
  }
}
