package com.example.govori.di;

import com.example.govori.presentation.adapters.SetViewModelAdapter;
import com.example.govori.presentation.viewmodel.SetsViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies a new adapter around the sets view model.
 */
public final class AdapterModule_ProvideSetViewModelAdapterFactory implements Factory<SetViewModelAdapter> {
  private final Provider<SetsViewModel> setsViewModelProvider;

  public AdapterModule_ProvideSetViewModelAdapterFactory(Provider<SetsViewModel> setsViewModelProvider) {
    this.setsViewModelProvider = setsViewModelProvider;
  }

  @Override
  public SetViewModelAdapter get() {
    return provideSetViewModelAdapter(setsViewModelProvider.get());
  }

  public static AdapterModule_ProvideSetViewModelAdapterFactory create(Provider<SetsViewModel> setsViewModelProvider) {
    return new AdapterModule_ProvideSetViewModelAdapterFactory(setsViewModelProvider);
  }

  public static SetViewModelAdapter provideSetViewModelAdapter(SetsViewModel setsViewModel) {
    return Preconditions.checkNotNullFromProvides(AdapterModule.INSTANCE.provideSetViewModelAdapter(setsViewModel));
  }
}
