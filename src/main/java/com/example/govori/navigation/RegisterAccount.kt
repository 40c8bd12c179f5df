/*
 * Registers an account through the view model's optional sync service. It reports the outcome into
 * Compose state owned by the caller: a success flag, an error text, and a cleared loading flag.
 */
package com.example.govori.navigation

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.govori.viewmodel.MainViewModel

internal suspend fun registerAccount(
    mainViewModel: MainViewModel,
    email: String,
    password: String,
    confirmPassword: String,
    marketingOptIn: Boolean,
    authSucceeded: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        // When syncService is null, result is null, so the failure branch runs and shows the
        // fallback message.
        val result = mainViewModel.syncService?.register(
            email,
            password,
            confirmPassword,
            marketingOptIn,
        )
        if (result?.isSuccess == true) {
            authSucceeded.value = true
        } else {
            errorMessage.value = result?.exceptionOrNull()?.message ?: "Ошибка регистрации"
        }
    } catch (e: Exception) {
        errorMessage.value = "Ошибка соединения с сервером"
        Log.e("AuthScreen", "Registration error", e)
    } finally {
        // This runs after success, failure and exceptions alike, so isLoading ends false whichever
        // path was taken.
        isLoading.value = false
    }
}
