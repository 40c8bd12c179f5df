/*
 * Defines the Room database over ten entity tables and hands out one shared instance per process
 * through getDatabase. Its DAO accessors are the entry points for all reads and writes, and the
 * schema version comes from AppDatabaseVersions.CURRENT.
 */
package com.example.govori.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        GroupEntity::class,
        CardEntity::class,
        SetEntity::class,
        SetCardCrossRef::class,
        CategoryEntity::class,
        SetCategoryCrossRef::class,
        OutboxEventEntity::class,
        ConversationEntity::class,
        BillingUsageEventEntity::class,
        CommunicatorHistoryEntity::class
    ],
    version = AppDatabaseVersions.CURRENT,
    exportSchema = true
)

abstract class AppDatabase : RoomDatabase() {
    abstract fun groupDao(): GroupDao
    abstract fun cardDao(): CardDao
    abstract fun setDao(): SetDao
    abstract fun categoryDao(): CategoryDao
    abstract fun outboxDao(): OutboxDao
    abstract fun messengerDao(): MessengerDao
    abstract fun billingUsageEventDao(): BillingUsageEventDao
    abstract fun communicatorHistoryDao(): CommunicatorHistoryDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * applicationContext keeps no Activity alive. If a stored database is newer than CURRENT,
         * all its tables are dropped and recreated instead of failing.
         */
        fun getDatabase(context: Context): AppDatabase {
            // The unlocked read skips the lock once the database exists. The second read inside
            // synchronized stops two threads that both saw null from each building a database, and
            // @Volatile makes the assignment visible to both.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?:
                Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                )
                    .addMigrations(*AppDatabaseMigrations.ALL)
                    .fallbackToDestructiveMigrationOnDowngrade(true)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
