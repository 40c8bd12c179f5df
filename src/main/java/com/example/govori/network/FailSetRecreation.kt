/*
 * Always returns a failure whose message names the given set operation.
 */
package com.example.govori.network

internal suspend fun SyncService.failSetRecreation(operation: String): Result<Boolean> {
    return Result.failure(Exception("Set $operation cannot be auto-recreated"))
}
