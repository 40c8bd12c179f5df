package com.example.govori.di;

import com.example.govori.data.demo.DemoSeeder;
import com.example.govori.data.demo.DemoWorkspaceSeeder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the demo seeder behind its interface.
 */
public final class RepositoryModule_ProvideDemoSeederFactory implements Factory<DemoSeeder> {
  private final Provider<DemoWorkspaceSeeder> seederProvider;

  public RepositoryModule_ProvideDemoSeederFactory(Provider<DemoWorkspaceSeeder> seederProvider) {
    this.seederProvider = seederProvider;
  }

  @Override
  public DemoSeeder get() {
    return provideDemoSeeder(seederProvider.get());
  }

  public static RepositoryModule_ProvideDemoSeederFactory create(Provider<DemoWorkspaceSeeder> seederProvider) {
    return new RepositoryModule_ProvideDemoSeederFactory(seederProvider);
  }

  public static DemoSeeder provideDemoSeeder(DemoWorkspaceSeeder seeder) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideDemoSeeder(seeder));
  }
}
