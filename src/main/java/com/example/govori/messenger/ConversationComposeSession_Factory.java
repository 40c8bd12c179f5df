/*
 * Produces ConversationComposeSession objects, which need no dependencies, and shares one factory
 * object across all callers through a holder class.
 */
package com.example.govori.messenger;

import dagger.internal.Factory;

public final class ConversationComposeSession_Factory implements Factory<ConversationComposeSession> {
  @Override
  public ConversationComposeSession get() {
    return newInstance();
  }

  public static ConversationComposeSession_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ConversationComposeSession newInstance() {
    return new ConversationComposeSession();
  }

  /**
   * This holder is initialized only on the first use of create(), and its class initialization
   * runs once.
   */
  private static final class InstanceHolder {
    private static final ConversationComposeSession_Factory INSTANCE = new ConversationComposeSession_Factory();
  }
}
