/*
 * Holds the schema version numbers; CURRENT feeds the @Database version.
 */
package com.example.govori.data

object AppDatabaseVersions {
    const val RELEASE_BASELINE = 7
    const val CURRENT = 7
}
