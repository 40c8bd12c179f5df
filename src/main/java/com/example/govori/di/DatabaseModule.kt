/*
 * Exposes the app database and its DAOs to the application-wide Hilt graph. The database is
 * provided once, as a singleton, from AppDatabase.getDatabase with the application context, and
 * each DAO provider asks that shared instance for its DAO. The DAO providers carry no scope, so
 * Hilt calls them on every injection, but all of the DAOs come from the same database object.
 */
package com.example.govori.di

import android.content.Context
import com.example.govori.data.AppDatabase
import com.example.govori.data.BillingUsageEventDao
import com.example.govori.data.CardDao
import com.example.govori.data.CategoryDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.GroupDao
import com.example.govori.data.MessengerDao
import com.example.govori.data.OutboxDao
import com.example.govori.data.SetDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    
    /**
     * Uses the application context so that the long-lived database is not tied to any activity.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context
    ): AppDatabase {
        return AppDatabase.getDatabase(context)
    }
    
    /**
     * Unscoped, so each injection point calls groupDao() again on the singleton database.
     */
    @Provides
    fun provideGroupDao(database: AppDatabase): GroupDao {
        return database.groupDao()
    }
    
    @Provides
    fun provideCardDao(database: AppDatabase): CardDao {
        return database.cardDao()
    }
    
    @Provides
    fun provideCategoryDao(database: AppDatabase): CategoryDao {
        return database.categoryDao()
    }
    
    @Provides
    fun provideSetDao(database: AppDatabase): SetDao {
        return database.setDao()
    }

    @Provides
    fun provideCommunicatorHistoryDao(database: AppDatabase): CommunicatorHistoryDao {
        return database.communicatorHistoryDao()
    }

    @Provides
    fun provideOutboxDao(database: AppDatabase): OutboxDao {
        return database.outboxDao()
    }

    @Provides
    fun provideBillingUsageEventDao(database: AppDatabase): BillingUsageEventDao {
        return database.billingUsageEventDao()
    }

    @Provides
    fun provideMessengerDao(database: AppDatabase): MessengerDao {
        return database.messengerDao()
    }
}
