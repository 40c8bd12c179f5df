/*
 * Supplies MigrateLocalGroupToServerUseCase objects to Dagger, wiring in a SyncService, the
 * workspace groups repository, a PromoteLocalVirtualInterlocutorUseCase and a PrefsManager.
 * Providers are stored at construction and read only inside get(), so building the factory creates
 * none of the dependencies. get() and newInstance share one argument order, which matches the use
 * case constructor.
 */
package com.example.govori.domain.usecase;

import com.example.govori.data.repository.WorkspaceGroupsRepository;
import com.example.govori.network.SyncService;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MigrateLocalGroupToServerUseCase_Factory implements Factory<MigrateLocalGroupToServerUseCase> {
  private final Provider<SyncService> syncServiceProvider;

  private final Provider<WorkspaceGroupsRepository> workspaceGroupsProvider;

  /**
   * Holds a provider for a second use case. The migration use case receives that object as its
   * third constructor argument.
   */
  private final Provider<PromoteLocalVirtualInterlocutorUseCase> promoteVirtualInterlocutorProvider;

  private final Provider<PrefsManager> prefsManagerProvider;

  public MigrateLocalGroupToServerUseCase_Factory(Provider<SyncService> syncServiceProvider,
      Provider<WorkspaceGroupsRepository> workspaceGroupsProvider,
      Provider<PromoteLocalVirtualInterlocutorUseCase> promoteVirtualInterlocutorProvider,
      Provider<PrefsManager> prefsManagerProvider) {
    this.syncServiceProvider = syncServiceProvider;
    this.workspaceGroupsProvider = workspaceGroupsProvider;
    this.promoteVirtualInterlocutorProvider = promoteVirtualInterlocutorProvider;
    this.prefsManagerProvider = prefsManagerProvider;
  }

  @Override
  public MigrateLocalGroupToServerUseCase get() {
    // Providers are queried left to right, as Java evaluates arguments. A new use case is
    // constructed on every call, even if the providers hand back shared objects.
    return newInstance(syncServiceProvider.get(), workspaceGroupsProvider.get(), promoteVirtualInterlocutorProvider.get(), prefsManagerProvider.get());
  }

  public static MigrateLocalGroupToServerUseCase_Factory create(
      Provider<SyncService> syncServiceProvider,
      Provider<WorkspaceGroupsRepository> workspaceGroupsProvider,
      Provider<PromoteLocalVirtualInterlocutorUseCase> promoteVirtualInterlocutorProvider,
      Provider<PrefsManager> prefsManagerProvider) {
    return new MigrateLocalGroupToServerUseCase_Factory(syncServiceProvider, workspaceGroupsProvider, promoteVirtualInterlocutorProvider, prefsManagerProvider);
  }

  public static MigrateLocalGroupToServerUseCase newInstance(SyncService syncService,
      WorkspaceGroupsRepository workspaceGroups,
      PromoteLocalVirtualInterlocutorUseCase promoteVirtualInterlocutor, PrefsManager prefsManager) {
    return new MigrateLocalGroupToServerUseCase(syncService, workspaceGroups, promoteVirtualInterlocutor, prefsManager);
  }
}
