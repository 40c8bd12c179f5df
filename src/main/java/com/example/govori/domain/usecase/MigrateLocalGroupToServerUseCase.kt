package com.example.govori.domain.usecase

import com.example.govori.data.repository.WorkspaceGroupsRepository
import com.example.govori.messenger.MessengerSettingsPatch
import com.example.govori.network.SyncService
import com.example.govori.network.pushAllLocalDataToServer
import com.example.govori.utils.PrefsManager
import javax.inject.Inject

/**
 * Миграция локальной группы в серверную:
 *
 *  1. **гейт** ([refuseMigration]); при [MigrationRefusal.NO_ACTIVE_PLAN] кеш серверных
 *     воркспейсов обновляется и гейт проверяется ещё раз;
 *  2. активной группой ставится локальная, `groupId` — серверная;
 *  3. **PUSH локальных данных** на сервер (`SyncService.pushAllLocalDataToServer`);
 *     ошибка → [MigrationOutcome.Failed];
 *  4. **ремап** локальной группы на серверную
 *     (`WorkspaceGroupsRepository.rekeyLocalGroupToServer`);
 *  5. восстановление настроек мессенджера и их отправка на сервер (ошибка игнорируется);
 *  6. **продвижение** локального виртуального собеседника (см.
 *     [PromoteLocalVirtualInterlocutorUseCase]);
 *  7. **отметка того, что выбран серверный воркспейс**;
 *  8. **освежение серверного кеша** (ошибка игнорируется).
 *
 * Успех → [MigrationOutcome.Migrated].
 */
class MigrateLocalGroupToServerUseCase @Inject constructor(
    private val syncService: SyncService,
    private val workspaceGroups: WorkspaceGroupsRepository,
    private val promoteVirtualInterlocutor: PromoteLocalVirtualInterlocutorUseCase,
    private val prefsManager: PrefsManager,
) {

    suspend operator fun invoke(localGroupId: Int, nowSeconds: Long = System.currentTimeMillis() / 1000): MigrationOutcome {
        val target = workspaceGroups.serverGroupOf(localGroupId)

        // 1. гейт.
        val refusal0 = refuseMigration(
            groupId = localGroupId,
            isSignedIn = prefsManager.isLoggedIn(),
            serverGroupId = target,
            serverSubscribeUntilSeconds = target?.let { prefsManager.cachedServerWorkspaceFor(it)?.subscribeUntil },
            nowSeconds = nowSeconds,
        )
        // Only NO_ACTIVE_PLAN with a known target is retried, since a refresh can extend the
        // cached subscribeUntil; every other refusal returns at once.
        if (refusal0 != null) {
            // NO_ACTIVE_PLAN может быть следствием устаревшего кеша: обновляем
            // список серверных воркспейсов и проверяем гейт ещё раз.
            if (refusal0 != MigrationRefusal.NO_ACTIVE_PLAN || target == null) {
                return MigrationOutcome.Refused(refusal0)
            }
            syncService.refreshServerWorkspaces()
            // The same nowSeconds is reused, so the retry differs from the first check only by the
            // refreshed cache.
            val retryRefusal = refuseMigration(
                groupId = localGroupId,
                isSignedIn = prefsManager.isLoggedIn(),
                serverGroupId = target,
                serverSubscribeUntilSeconds =
                    prefsManager.cachedServerWorkspaceFor(target)?.subscribeUntil,
                nowSeconds = nowSeconds,
            )
            if (retryRefusal != null) return MigrationOutcome.Refused(retryRefusal)
        }
        // After a passed gate target is non-null and positive, so this fallback is unreachable in
        // practice.
        val serverGroupId = target ?: return MigrationOutcome.Refused(MigrationRefusal.NO_SERVER_GROUP)

        // 2. активная группа — локальная, groupId — серверная.
        prefsManager.activeGroupId = localGroupId
        // Both ids are written before the push, which reads them to decide where local data goes;
        // a failed push leaves them set.
        prefsManager.groupId = serverGroupId

        // Settings are captured before the push and rekey so they can be written back afterwards.
        val settings = prefsManager.messengerSettings

        // 3. push локальных данных на сервер.
        val pushResult = syncService.pushAllLocalDataToServer()
        pushResult.exceptionOrNull()?.let { return MigrationOutcome.Failed(it) }
        // A push that succeeds with a null body reports 0 cards with failed media.
        val mediaFailedCards = pushResult.getOrNull()?.media_failed_cards ?: 0

        // 4. ремап локальной группы на серверную.
        val rekeyedId = workspaceGroups.rekeyLocalGroupToServer(localGroupId, serverGroupId)
            ?: return MigrationOutcome.Failed(IllegalStateException("Не удалось переключить воркспейс на серверную группу"))
        // Restores the settings captured above, in case the rekey replaced them.
        prefsManager.messengerSettings = settings

        // A failed settings upload does not fail the migration; local settings are already
        // restored.
        runCatching {
            val wire = MessengerSettingsPatch.fullFrom(settings).toWire()
            syncService.updateMessengerSettings(serverGroupId, wire)
        }

        // Runs only after a successful rekey, with the server id as the target group.
        promoteVirtualInterlocutor(serverGroupId)

        // 7. отмечаем, что выбран серверный воркспейс.
        prefsManager.markServerWorkspaceSelected()

        // 8. обновляем кеш серверных воркспейсов.
        runCatching { syncService.refreshServerWorkspaces() }

        // mediaFailedCards lets the caller report cards whose media did not upload even though
        // migration succeeded.
        return MigrationOutcome.Migrated(rekeyedId, mediaFailedCards)
    }
}
