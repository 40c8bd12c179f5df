/*
 * Stores participant snapshots per group as Gson JSON strings in PrefsManager.
 */
package com.example.govori.messenger

import com.example.govori.utils.PrefsManager
import com.google.gson.Gson

/** Кэш снапшота по группам — JSON в [PrefsManager]; нечитаемый JSON даёт null. */
class PrefsMessengerParticipantsCache(
    private val prefs: PrefsManager,
) : MessengerParticipantsCache {
    /**
     * One Gson instance serves both reads and writes.
     */
    private val gson = Gson()

    /**
     * runCatching swallows parse errors, so a corrupt entry reads the same as a missing cache.
     */
    override fun read(groupId: Int): MessengerParticipantsSnapshot? =
        prefs.readMessengerParticipantsCache(groupId)
            ?.let { runCatching { gson.fromJson(it, MessengerParticipantsSnapshot::class.java) }.getOrNull() }

    override fun write(groupId: Int, snapshot: MessengerParticipantsSnapshot) {
        prefs.writeMessengerParticipantsCache(groupId, gson.toJson(snapshot))
    }
}
