package com.example.govori.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat

/**
 * Возвращает функцию, позволяющую в нужный момент проверить и запросить разрешение на камеру.
 *
 * @param onPermissionGranted Колбэк, который сработает, если разрешение УЖЕ есть или было успешно получено.
 */
@Composable
fun rememberCameraPermissionHandler(
    context: Context,
    onPermissionGranted: () -> Unit
): () -> Unit { // Функция возвращает лямбду, которую можно вызвать по требованию.

    // 1. Лаунчер запроса. Он будет вызываться ТОЛЬКО по нашей команде.
    val requestLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                // Пользователь нажал "разрешить".
                onPermissionGranted()
            } else {
                // Пользователь нажал "запретить".
                Log.w("CameraPermission", "Camera permission was denied by the user.")
            }
        }
    )

    // 2. Проверка разрешения с запросом при его отсутствии.
    val handlePermissionCheck = remember(context, onPermissionGranted) {
        {
            // Checked on each call, not once, so a permission granted or revoked in settings
            // meanwhile is seen.
            val isPermissionGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            // Either branch ends in onPermissionGranted when access exists, so callers put the
            // camera action only there.
            if (isPermissionGranted) {
                // СЦЕНАРИЙ А: Разрешение уже есть. Вызываем колбэк напрямую.
                onPermissionGranted()
            } else {
                // СЦЕНАРИЙ Б: Разрешения нет. Запускаем системный диалог.
                requestLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    // 3. Функция возвращает готовую к вызову лямбду.
    return handlePermissionCheck
}
