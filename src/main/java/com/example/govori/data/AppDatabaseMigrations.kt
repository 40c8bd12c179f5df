package com.example.govori.data

import androidx.room.migration.Migration

/**
 * An upgrade path with no entry here makes Room fail at open, since only downgrades are set to
 * wipe the data.
 */
object AppDatabaseMigrations {
    /**
     * Explicit schema migrations registered with the database builder; currently none.
     */
    val ALL: Array<Migration> = emptyArray()
}
