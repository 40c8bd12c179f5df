/*
 * Declares synchronous per-group snapshot storage whose read may return null.
 */
package com.example.govori.messenger

interface MessengerParticipantsCache {
    fun read(groupId: Int): MessengerParticipantsSnapshot?
    fun write(groupId: Int, snapshot: MessengerParticipantsSnapshot)
}
