package com.example.govori.messenger

/** Что сейчас происходит с ролью диалога. */
enum class ConversationRoleStatus { NONE, SPEAKING, TYPING }
