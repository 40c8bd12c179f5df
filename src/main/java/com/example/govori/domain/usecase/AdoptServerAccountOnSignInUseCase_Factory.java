/*
 * Builds AdoptServerAccountOnSignInUseCase objects for Dagger from a workspace groups repository
 * and a PrefsManager. The factory keeps the two providers and reads them only when get() runs. It
 * then passes both values to newInstance, which calls the use case constructor in the same
 * argument order.
 */
package com.example.govori.domain.usecase;

import com.example.govori.data.repository.WorkspaceGroupsRepository;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdoptServerAccountOnSignInUseCase_Factory implements Factory<AdoptServerAccountOnSignInUseCase> {
  private final Provider<WorkspaceGroupsRepository> workspaceGroupsProvider;

  private final Provider<PrefsManager> prefsManagerProvider;

  public AdoptServerAccountOnSignInUseCase_Factory(
      Provider<WorkspaceGroupsRepository> workspaceGroupsProvider,
      Provider<PrefsManager> prefsManagerProvider) {
    this.workspaceGroupsProvider = workspaceGroupsProvider;
    this.prefsManagerProvider = prefsManagerProvider;
  }

  @Override
  public AdoptServerAccountOnSignInUseCase get() {
    // Each call asks both providers again. Whether two use cases share the same repository or
    // prefs object depends on what those providers return.
    return newInstance(workspaceGroupsProvider.get(), prefsManagerProvider.get());
  }

  public static AdoptServerAccountOnSignInUseCase_Factory create(
      Provider<WorkspaceGroupsRepository> workspaceGroupsProvider,
      Provider<PrefsManager> prefsManagerProvider) {
    return new AdoptServerAccountOnSignInUseCase_Factory(workspaceGroupsProvider, prefsManagerProvider);
  }

  public static AdoptServerAccountOnSignInUseCase newInstance(
      WorkspaceGroupsRepository workspaceGroups, PrefsManager prefsManager) {
    return new AdoptServerAccountOnSignInUseCase(workspaceGroups, prefsManager);
  }
}
