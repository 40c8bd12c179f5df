@file:JvmName("DialoguesEntryKt")

package com.example.govori.messenger

/** True when the dialogues list is the start screen. */
fun dialoguesListIsStartScreen(mode: MessengerMode): Boolean = mode == MessengerMode.MESSENGER

/** True when the communicator is pinned in the dialogues list. */
fun communicatorPinnedInList(mode: MessengerMode): Boolean = mode == MessengerMode.COMMUNICATOR_ONLY
