/*
 * Binds the domain repository interfaces and the demo seeder to concrete implementations as
 * application-wide singletons. Each repository is built from DAOs taken straight off the injected
 * AppDatabase, plus the PrefsManager, SyncService and OutboxDispatcher singletons from the
 * utilities module. All repositories therefore share one sync service and one outbox, and
 * singleton scoping means each builder runs once per application graph.
 */
package com.example.govori.di

import com.example.govori.data.AppDatabase
import com.example.govori.data.demo.DemoSeeder
import com.example.govori.data.demo.DemoWorkspaceSeeder
import com.example.govori.data.repository.CardsRepositoryImpl
import com.example.govori.data.repository.CategoriesRepositoryImpl
import com.example.govori.data.repository.SetsRepositoryImpl
import com.example.govori.domain.repository.CardsRepository
import com.example.govori.domain.repository.CategoriesRepository
import com.example.govori.domain.repository.SetsRepository
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.utils.PrefsManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {
    
    /**
     * Maps the DemoSeeder interface onto DemoWorkspaceSeeder, which Hilt has to construct on its
     * own.
     */
    @Provides
    @Singleton
    fun provideDemoSeeder(seeder: DemoWorkspaceSeeder): DemoSeeder = seeder
    
    /**
     * The cards repository needs both the card and set DAOs, while the other repositories get only
     * their own DAO.
     */
    @Provides
    @Singleton
    fun provideCardsRepository(
        database: AppDatabase,
        prefsManager: PrefsManager,
        syncService: SyncService,
        outbox: OutboxDispatcher
    ): CardsRepository {
        // These DAOs are read from the database here rather than injected, yet they come from the
        // same singleton database.
        return CardsRepositoryImpl(
            database.cardDao(),
            database.setDao(),
            prefsManager,
            syncService,
            outbox
        )
    }
    
    @Provides
    @Singleton
    fun provideCategoriesRepository(
        database: AppDatabase,
        prefsManager: PrefsManager,
        syncService: SyncService,
        outbox: OutboxDispatcher
    ): CategoriesRepository {
        return CategoriesRepositoryImpl(
            database.categoryDao(),
            prefsManager,
            syncService,
            outbox
        )
    }
    
    @Provides
    @Singleton
    fun provideSetsRepository(
        database: AppDatabase,
        prefsManager: PrefsManager,
        syncService: SyncService,
        outbox: OutboxDispatcher
    ): SetsRepository {
        return SetsRepositoryImpl(
            database.setDao(),
            prefsManager,
            syncService,
            outbox
        )
    }
}
