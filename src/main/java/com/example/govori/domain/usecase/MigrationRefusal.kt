package com.example.govori.domain.usecase

/**
 * Reasons a migration is refused before starting, carried by Refused rather than thrown.
 */
enum class MigrationRefusal {
    NOT_SIGNED_IN,
    ALREADY_ON_SERVER,
    NO_SERVER_GROUP,
    NO_ACTIVE_PLAN,
}
