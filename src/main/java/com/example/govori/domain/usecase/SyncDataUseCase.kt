package com.example.govori.domain.usecase

import com.example.govori.domain.repository.CardsRepository
import com.example.govori.domain.repository.CategoriesRepository
import com.example.govori.domain.repository.SetsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Use case for synchronizing data.
 * Currently a skeleton that only reports placeholder progress.
 */
class SyncDataUseCase(
    private val cardsRepository: CardsRepository,
    private val categoriesRepository: CategoriesRepository,
    private val setsRepository: SetsRepository
) {
    /**
     * Emits placeholder sync progress followed by a success message,
     * or an error if emitting fails.
     *
     * @return Flow emitting sync progress and completion status
     */
    operator fun invoke(): Flow<SyncResult> = flow {
        // This first progress value is sent outside the try, so a failure here reaches the
        // collector instead of becoming an Error result.
        emit(SyncResult.InProgress(0f, "Starting sync..."))
        
        // Cancellation is rethrown; catching Exception inside a flow builder still catches other
        // emissions failing downstream; emitting again after such a failure breaks the flow's
        // exception transparency.
        try {
            emit(SyncResult.InProgress(0.1f, "Syncing categories..."))
            
            emit(SyncResult.InProgress(0.25f, "Categories synced"))
            
            emit(SyncResult.InProgress(0.3f, "Syncing sets..."))
            
            emit(SyncResult.InProgress(0.5f, "Sets synced"))
            
            emit(SyncResult.InProgress(0.6f, "Syncing cards..."))
            
            emit(SyncResult.InProgress(0.75f, "Cards synced"))
            
            emit(SyncResult.InProgress(0.9f, "Validating data..."))
            
            // Progress rises from 0 to 1 and never falls, so collectors can show it directly as a
            // fraction.
            emit(SyncResult.InProgress(1f, "Sync completed"))
            emit(SyncResult.Success("All data synchronized successfully"))
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // e.message may be null, which gives the text "Sync failed: null".
            emit(SyncResult.Error("Sync failed: ${e.message}"))
        }
    }
    
    /**
     * Check if sync is needed.
     * Currently always returns false.
     *
     * @return Boolean indicating if sync is needed
     */
    suspend fun isSyncNeeded(): Boolean {
        // Nothing calls invoke from here, so callers that check this first never start a sync.
        return false
    }
}
