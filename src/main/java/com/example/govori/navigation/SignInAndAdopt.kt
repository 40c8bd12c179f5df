/*
 * Signs in through the optional sync service and, on success, adopts the server account before
 * marking authentication as done. If adoption switched to a server workspace that needs a download
 * or is already cached, a background sync starts. A rejected login sets errorMessage, a thrown
 * exception sets a connection error, and isLoading is cleared on every path.
 */
package com.example.govori.navigation

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.govori.data.repository.WorkspaceSwitchResult
import com.example.govori.domain.usecase.SignInAdoptionOutcome
import com.example.govori.viewmodel.MainViewModel

internal suspend fun signInAndAdopt(
    mainViewModel: MainViewModel,
    username: String,
    password: String,
    authSucceeded: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        // A null syncService gives a null result, which falls through to the login error branch.
        val result = mainViewModel.syncService?.login(username, password)
        if (result?.isSuccess == true) {
            // Adoption failures are only logged; sign-in still counts as successful
            val adoption = runCatching {
                mainViewModel.adoptServerAccountOnSignIn(authSignInAdoption(mainViewModel))
            }
            adoption.exceptionOrNull()?.let { Log.e("AuthScreen", "Server account adoption failed", it) }
            val outcome = adoption.getOrNull()
            // A non-adopted outcome, or a null outcome from a failed adoption, skips the
            // background sync.
            if (outcome is SignInAdoptionOutcome.Adopted) {
                if (outcome.switchResult == WorkspaceSwitchResult.SERVER_NEEDS_DOWNLOAD ||
                    outcome.switchResult == WorkspaceSwitchResult.SERVER_CACHED
                ) {
                    mainViewModel.syncInBackground()
                }
            }
            authSucceeded.value = true
        } else {
            errorMessage.value = result?.exceptionOrNull()?.message ?: "Ошибка входа"
        }
    } catch (e: Exception) {
        errorMessage.value = "Ошибка соединения с сервером"
        Log.e("AuthScreen", "Login error", e)
    } finally {
        isLoading.value = false
    }
}
