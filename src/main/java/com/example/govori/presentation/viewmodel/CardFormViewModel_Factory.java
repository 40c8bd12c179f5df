/*
 * Creates CardFormViewModel objects, which take no dependencies. create() always returns the same
 * factory, held in a holder class that is initialized on first use.
 */
package com.example.govori.presentation.viewmodel;

import dagger.internal.Factory;

public final class CardFormViewModel_Factory implements Factory<CardFormViewModel> {
  @Override
  public CardFormViewModel get() {
    return newInstance();
  }

  public static CardFormViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CardFormViewModel newInstance() {
    return new CardFormViewModel();
  }

  private static final class InstanceHolder {
    private static final CardFormViewModel_Factory INSTANCE = new CardFormViewModel_Factory();
  }
}
