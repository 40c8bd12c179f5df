/*
 * Writes MessengerParticipantSettingsEntity rows into messenger_participant_settings using INSERT
 * OR REPLACE, with eleven positional parameters whose order must follow the column list in
 * createQuery. The voice fields, assignedById and both timestamps are optional and are bound as
 * NULL when absent, and groupConversationMember is stored as 1 or 0.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MessengerParticipantSettingsInsertAdapter() :
    EntityInsertAdapter<MessengerParticipantSettingsEntity>() {
  /**
   * REPLACE removes any conflicting row before inserting. upsertParticipantSettings in
   * MessengerDao therefore overwrites the whole settings record, so callers must supply every
   * field, not only the ones that changed.
   */
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messenger_participant_settings` (`id`,`groupId`,`profileId`,`displayName`,`groupConversationMember`,`voiceProvider`,`voiceId`,`browserVoice`,`assignedById`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement,
      entity: MessengerParticipantSettingsEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.groupId.toLong())
    statement.bindLong(3, entity.profileId.toLong())
    statement.bindText(4, entity.displayName)
    val _tmp: Int = if (entity.groupConversationMember) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    // The three voice fields are bound independently, so any one of them can be NULL while the
    // others hold values.
    val _tmpVoiceProvider: String? = entity.voiceProvider
    if (_tmpVoiceProvider == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpVoiceProvider)
    }
    val _tmpVoiceId: String? = entity.voiceId
    if (_tmpVoiceId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpVoiceId)
    }
    val _tmpBrowserVoice: String? = entity.browserVoice
    if (_tmpBrowserVoice == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpBrowserVoice)
    }
    // assignedById is an Int? that is widened to Long only when present. Otherwise column 9 is
    // NULL.
    val _tmpAssignedById: Int? = entity.assignedById
    if (_tmpAssignedById == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpAssignedById.toLong())
    }
    val _tmpCreatedAt: Long? = entity.createdAt
    if (_tmpCreatedAt == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpCreatedAt)
    }
    val _tmpUpdatedAt: Long? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpUpdatedAt)
    }
  }
}
