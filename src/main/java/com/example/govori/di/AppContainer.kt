/*
 * Lazily builds an API service and an update service for one activity and closes both when it is
 * destroyed.
 */
package com.example.govori.di

import android.content.Context
import androidx.activity.ComponentActivity
import com.example.govori.api.ApiService
import com.example.govori.services.UpdateService

class AppContainer(private val activity: ComponentActivity) {
    private val context: Context = activity

    val apiService: ApiService by lazy { ApiService() }

    val updateService: UpdateService by lazy { UpdateService(context) }

    /**
     * Reading either lazy property here builds it if it was never used, and then closes it.
     */
    fun onDestroy() {
        apiService.close()
        updateService.close()
    }
}
