/*
 * Severity ranks for lifecycle conflicts, from none to unresolved.
 */
package com.example.govori.network

enum class LifecycleConflictOutcome { CLEAN, IDEMPOTENT, RECREATE, UNRESOLVED }
