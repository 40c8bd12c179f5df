/*
 * Values that SyncDataUseCase's flow emits: progress steps, then a success or error message.
 */
package com.example.govori.domain.usecase

sealed class SyncResult {
    /**
     * SyncDataUseCase sets progress from 0f up to 1f.
     */
    data class InProgress(val progress: Float, val message: String) : SyncResult()
    data class Success(val message: String) : SyncResult()
    data class Error(val message: String) : SyncResult()
}
