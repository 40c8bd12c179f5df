package com.example.govori.domain.usecase

import com.example.govori.data.GroupIds

/**
 * Чистая часть гейта: когда миграция вообще стартует (см. шаг 1
 * [MigrateLocalGroupToServerUseCase.invoke]).
 *
 * - не залогинен → [MigrationRefusal.NOT_SIGNED_IN];
 * - группа уже серверная (не `GroupIds.isLocal`) → [MigrationRefusal.ALREADY_ON_SERVER];
 * - нет `serverGroupId` (или он не положительный) → [MigrationRefusal.NO_SERVER_GROUP];
 * - срок подписки пустой или истёкший → [MigrationRefusal.NO_ACTIVE_PLAN];
 * - иначе null — миграция разрешена.
 *
 * `serverSubscribeUntilSeconds == null` трактуется как истёкший срок ⇒
 * [MigrationRefusal.NO_ACTIVE_PLAN].
 *
 * Время сравниваем в секундах.
 */
fun refuseMigration(
    groupId: Int,
    isSignedIn: Boolean,
    serverGroupId: Int?,
    serverSubscribeUntilSeconds: Long?,
    nowSeconds: Long,
): MigrationRefusal? = when {
    // Order of checks fixes which refusal wins when several apply, e.g. signed out beats
    // already-on-server.
    !isSignedIn -> MigrationRefusal.NOT_SIGNED_IN
    !GroupIds.isLocal(groupId) -> MigrationRefusal.ALREADY_ON_SERVER
    // A zero or negative id counts as no server group.
    serverGroupId == null || serverGroupId <= 0 -> MigrationRefusal.NO_SERVER_GROUP
    (serverSubscribeUntilSeconds ?: 0L) <= nowSeconds -> MigrationRefusal.NO_ACTIVE_PLAN
    else -> null
}
