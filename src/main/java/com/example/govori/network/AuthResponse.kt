package com.example.govori.network

// Ответ сервера авторизации
data class AuthResponse(
    val success: Boolean,
    val user: UserData? = null,
    val error: String? = null
)
