package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CategoryDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.GroupDao
import com.example.govori.data.GroupEntity
import com.example.govori.data.GroupIds
import com.example.govori.data.GroupWithCounts
import com.example.govori.data.MessengerDao
import com.example.govori.data.OutboxDao
import com.example.govori.data.SetDao
import com.example.govori.data.demo.DemoSeeder
import com.example.govori.messenger.ensureLocalVirtualInterlocutor
import com.example.govori.network.SyncServer
import com.example.govori.sync.StartupSyncPolicy
import com.example.govori.sync.WorkspaceSyncMode
import com.example.govori.utils.PrefsManager
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * Manages the workspace groups on this device: local groups and the local copies
 * of server workspaces, plus which of them is active.
 */
@Singleton
class WorkspaceGroupsRepository @Inject constructor(
    private val groupDao: GroupDao,
    private val cardDao: CardDao,
    private val categoryDao: CategoryDao,
    private val setDao: SetDao,
    private val historyDao: CommunicatorHistoryDao,
    private val outboxDao: OutboxDao,
    private val messengerDao: MessengerDao,
    private val prefsManager: PrefsManager,
    private val demoSeeder: DemoSeeder,
) {

    fun observeGroupsWithCounts(): Flow<List<GroupWithCounts>> = groupDao.observeGroupsWithCounts()

    suspend fun getGroupsWithCounts(): List<GroupWithCounts> = groupDao.getGroupsWithCounts()

    suspend fun getGroups(): List<GroupEntity> = groupDao.getGroups()

    suspend fun getById(groupId: Int): GroupEntity? = groupDao.getById(groupId)

    /**
     * Creates the default local group on a device without any group, makes sure the
     * active group id points at an existing group, and returns that id.
     */
    suspend fun ensureDefaultGroup(defaultName: String): Int {
        // Strip legacy per-group server link keys from migrated installs.
        prefsManager.dropLegacyServerGroupLinks()
        // Group -1 is the fallback active id used when no group exists, so its presence skips
        // default creation.
        if (groupDao.getById(-1) == null) {
            // Only a device without any group gets the default group.
            if (groupDao.countGroups() == 0) {
                val newId = allocateLocalGroupId()
                groupDao.upsert(
                    GroupEntity(
                        id = newId,
                        name = defaultName,
                        lastOpenedAt = System.currentTimeMillis(),
                        autoCreated = true,
                    )
                )
                // Every group gets its virtual interlocutor at creation, before demo content is
                // seeded into it.
                ensureLocalVirtualInterlocutor(newId, messengerDao)
                // Fill the new default group with the demo content; a returned name
                // is given to the group.
                val seededName = demoSeeder.seed(newId)
                // A null name from the seeder leaves the default name in place.
                if (seededName != null) groupDao.rename(newId, seededName)
            }
        }
        var activeId = prefsManager.activeGroupId
        // The stored active id may point at a deleted or rekeyed group; it is corrected before
        // anything reads it.
        if (groupDao.getById(activeId) == null) {
            // No group matches the stored active id — point at the first existing
            // group, or -1 when there is none.
            val groups = groupDao.getGroups()
            // -1 is stored when the device has no group at all, which only happens when group -1
            // exists yet getGroups returns nothing.
            val fallback = groups.firstOrNull()?.id ?: -1
            prefsManager.activeGroupId = fallback
            activeId = fallback
        }
        // Exchange settings follow the active id, so they are reconciled only after the active id
        // is final.
        prefsManager.reconcileExchangeWithActiveGroup()
        // This runs after the active id is settled, so a snapshot whose row vanished is forgotten
        // rather than reopened.
        forgetSnapshotsOfGroupsMissingFromDevice()
        return activeId
    }

    /**
     * Forgets the cached snapshots of server workspaces whose group row no longer
     * exists on this device.
     */
    private suspend fun forgetSnapshotsOfGroupsMissingFromDevice() {
        prefsManager.getCachedServerWorkspaces()
            .filter { it.hasLocalSnapshot }
            .filter { groupDao.getById(it.groupId) == null }
            .forEach { prefsManager.forgetServerWorkspaceSnapshot(it.groupId) }
    }

    /** Creates a local group and returns its id. */
    suspend fun createLocalGroup(name: String, autoCreated: Boolean = false): Int {
        val newId = allocateLocalGroupId()
        groupDao.upsert(GroupEntity(id = newId, name = name, autoCreated = autoCreated))
        ensureLocalVirtualInterlocutor(newId, messengerDao)
        return newId
    }

    /**
     * Next local id, derived from the lower of the last issued local id and the
     * lowest stored group id; the result is stored as the last issued id.
     */
    private suspend fun allocateLocalGroupId(): Int {
        // Local ids are issued downward: starting from the lower of the last issued id and the
        // lowest stored id keeps a new id clear of both a deleted group's old id and any existing
        // row. With nothing stored, both sides fall back to 0.
        val newId = GroupIds.nextLocalId(minOf(prefsManager.lastIssuedLocalGroupId ?: 0, groupDao.minGroupId() ?: 0))
        // Storing the issued id means a group that is created and then deleted does not get its id
        // handed out again.
        prefsManager.lastIssuedLocalGroupId = newId
        return newId
    }

    /**
     * Makes sure the local row of a server workspace exists under its server id,
     * with the given name and `serverGroupId` set to the id itself.
     */
    suspend fun ensureServerGroup(groupId: Int, name: String) {
        val existing = groupDao.getById(groupId)
        if (existing == null) {
            groupDao.upsert(
                GroupEntity(
                    id = groupId,
                    name = name,
                    serverGroupId = groupId,
                )
            )
        } else {
            if (existing.name != name) groupDao.rename(groupId, name)
            if (existing.serverGroupId != groupId) groupDao.setServerGroupId(groupId, groupId)
        }
    }

    /** Server workspace id of a [groupId], whoever it is keyed by locally. */
    suspend fun serverGroupOf(groupId: Int): Int? =
        if (GroupIds.isServerBacked(groupId)) groupId else groupDao.getServerGroupId(groupId)

    /**
     * Links local group [localGroupId] to server workspace [serverGroupId]. Fails
     * when [serverGroupId] is not positive, another group already holds that link,
     * or the local group does not exist. Returns whether the link was set.
     */
    suspend fun linkToServerGroup(localGroupId: Int, serverGroupId: Int): Boolean {
        // Server workspace ids are positive; zero and negatives are rejected.
        if (serverGroupId <= 0) return false
        val owner = groupDao.getByServerGroupId(serverGroupId)
        // A server id may be linked to only one group. Relinking the same group is allowed.
        if (owner != null && owner.id != localGroupId) return false
        if (groupDao.getById(localGroupId) == null) return false
        groupDao.setServerGroupId(localGroupId, serverGroupId)
        return true
    }

    /** Groups not linked to any server workspace. */
    suspend fun groupsWithoutServerLink(): List<GroupEntity> = groupDao.getGroupsWithoutServerLink()

    /** Server ids already linked to a local group. */
    suspend fun linkedServerGroupIds(): Set<Int> = groupDao.getLinkedServerGroupIds().toSet()

    /** Makes the group active and records when it was opened. */
    suspend fun activate(groupId: Int) {
        prefsManager.activeGroupId = groupId
        groupDao.markOpened(groupId, System.currentTimeMillis())
    }

    /**
     * Switches the active workspace and reports how it resolved.
     *
     * A local id always resolves to [WorkspaceSwitchResult.LOCAL]. A server workspace
     * with an active plan is opened from its cached snapshot when there is one,
     * otherwise prepared for download. Without a cached session the result is
     * [WorkspaceSwitchResult.SERVER_WITHOUT_SESSION]; without an active plan,
     * [WorkspaceSwitchResult.SERVER_WITHOUT_PLAN]; with neither a cache entry usable
     * nor a local row, [WorkspaceSwitchResult.SERVER_NOT_ON_DEVICE].
     */
    suspend fun switchTo(
        groupId: Int,
        serverGroupName: String? = null,
    ): WorkspaceSwitchResult {
        // Snapshot the current server workspace's open cursor before moving away.
        rememberCurrentServerWorkspaceCursor()
        if (GroupIds.isLocal(groupId)) {
            prefsManager.switchToLocalWorkspace()
            activate(groupId)
            return WorkspaceSwitchResult.LOCAL
        }
        val cache = prefsManager.cachedServerWorkspaceFor(groupId)
        val host = cache?.let { SyncServer.fromHost(it.host) }
        val hasLocalCopy = groupDao.getById(groupId) != null
        // An unreadable host counts the same as a missing cache entry.
        if (cache == null || host == null) {
            // With no local row there is nothing to open, so the active group stays as it was.
            if (!hasLocalCopy) return WorkspaceSwitchResult.SERVER_NOT_ON_DEVICE
            prefsManager.switchToLocalWorkspace()
            activate(groupId)
            return WorkspaceSwitchResult.SERVER_WITHOUT_SESSION
        }
        // Opening or downloading a server workspace requires an active plan.
        if (StartupSyncPolicy.hasActivePlan(cache.subscribeUntil)) {
            // When opening the cached snapshot fails, the code falls through to a fresh download
            // instead of failing.
            if (cache.hasLocalSnapshot && prefsManager.openCachedServerWorkspace(cache, host)) {
                activate(groupId)
                return WorkspaceSwitchResult.SERVER_CACHED
            }

            if (prefsManager.prepareServerWorkspaceDownload(cache, host)) {
                ensureServerGroup(
                    groupId = groupId,
                    name = cache.displayName?.takeIf { it.isNotBlank() }
                        ?: serverGroupName?.takeIf { it.isNotBlank() }
                        ?: "#$groupId",
                )
                activate(groupId)
                return WorkspaceSwitchResult.SERVER_NEEDS_DOWNLOAD
            }
            // The download could not be prepared, so the group is opened in local mode with
            // whatever copy is on the device.
            prefsManager.switchToLocalWorkspace()
            activate(groupId)
            return WorkspaceSwitchResult.SERVER_WITHOUT_SESSION
        }
        // Without an active plan, only an existing local copy can be opened, and only in local
        // mode.
        if (!hasLocalCopy) return WorkspaceSwitchResult.SERVER_NOT_ON_DEVICE
        prefsManager.switchToLocalWorkspace()
        activate(groupId)
        return WorkspaceSwitchResult.SERVER_WITHOUT_PLAN
    }

    /**
     * Records the currently open server workspace as selected. No-op outside server
     * sync mode or without a current group id.
     */
    private fun rememberCurrentServerWorkspaceCursor() {
        // The cursor is recorded only while a server workspace is open; in local mode there is
        // nothing to remember.
        if (prefsManager.workspaceSyncMode != WorkspaceSyncMode.SERVER) return
        if (prefsManager.groupId == null) return
        prefsManager.markServerWorkspaceSelected()
    }

    suspend fun rename(groupId: Int, name: String) {
        groupDao.rename(groupId, name)
    }

    /** Marks the workspace as deleted, stamped with the current time. */
    suspend fun markDeleted(groupId: Int) {
        groupDao.markDeleted(groupId, System.currentTimeMillis())
    }

    /**
     * Deletes a local workspace and its content on this device.
     *
     * @return the removal result, or null when [groupId] is not local or was already gone.
     */
    suspend fun deleteLocalGroup(groupId: Int, defaultName: String): GroupRemovalResult? {
        // Non-local ids are refused here; server copies go through deleteServerGroupSnapshot.
        if (GroupIds.isLocal(groupId)) Unit else return null
        return removeGroupFromDevice(groupId, defaultName)
    }

    /**
     * Empty auto-created local groups, plus the demo group while it still holds
     * the untouched demo content.
     */
    suspend fun emptyAutoCreatedLocalGroups(): List<GroupEntity> {
        val auto = groupDao.getEmptyAutoCreatedLocalGroups()
        val demo = untouchedDemoGroup() ?: return auto
        // The demo group is added only once when it is also empty and auto-created.
        return if (auto.any { it.id == demo.id }) auto else auto + demo
    }

    /**
     * The group the demo content was seeded into, while its card count and highest
     * card id still match what was recorded at seeding; null when no seed is recorded.
     */
    private suspend fun untouchedDemoGroup(): GroupEntity? {
        val demoGroupId = prefsManager.demoSeedGroupId ?: return null
        return groupDao.getUntouchedDemoGroup(
            demoGroupId,
            prefsManager.demoSeedCardCount,
            prefsManager.demoSeedMaxCardId,
        )
    }

    /**
     * Removes [groupId] with all its content and media files when it is an empty
     * auto-created local group or the untouched demo group. Returns whether it was removed.
     */
    suspend fun dropEmptyAutoCreatedLocalGroup(groupId: Int): Boolean {
        val emptyAuto = groupDao.getEmptyAutoCreatedLocalGroups()
        // A group that is neither empty auto-created nor untouched demo is kept, even if
        // auto-created.
        val droppable = emptyAuto.any { it.id == groupId } || untouchedDemoGroup()?.id == groupId
        if (!droppable) return false
        // The demo row is going away — drop its stamp with it.
        if (prefsManager.demoSeedGroupId == groupId) prefsManager.forgetDemoSeed()
        // Media files are removed before the card rows, because the paths are read from those
        // rows. A file that fails to delete is skipped and does not stop the removal.
        cardDao.getAllCardsList(groupId).forEach { card ->
            listOfNotNull(card.imagePath, card.thumbPath, card.audioPath).forEach { path ->
                runCatching { File(path).takeIf { it.exists() }?.delete() }
            }
        }
        // Set link tables are cleared before sets and cards so no link row is left pointing at a
        // deleted set or card.
        setDao.deleteAllSetCardsForGroup(groupId)
        setDao.deleteAllSetCategoriesForGroup(groupId)
        setDao.deleteAllSets(groupId)
        cardDao.deleteAllCards(groupId)
        categoryDao.deleteAllCategories(groupId)
        outboxDao.deleteAllForGroup(groupId)
        historyDao.deleteAllHistoryForGroup(groupId)
        messengerDao.deleteAllForGroup(groupId)
        // The group row goes last, after every table keyed by its id.
        groupDao.deleteById(groupId)
        // Per-group preferences are cleared so a later group cannot inherit them.
        prefsManager.clearGroupScopedSettings(groupId)
        return true
    }

    /**
     * Removes a server workspace's local copy and forgets its cached snapshot.
     * Returns null for a local group or one that is already gone.
     */
    suspend fun deleteServerGroupSnapshot(groupId: Int, defaultName: String): GroupRemovalResult? {
        if (GroupIds.isLocal(groupId)) return null
        val result = removeGroupFromDevice(groupId, defaultName) ?: return null
        // The snapshot is forgotten only when a row was actually removed.
        prefsManager.forgetServerWorkspaceSnapshot(groupId)
        return result
    }

    /**
     * Moves a local group and all its content to [serverGroupId]. Returns the new id,
     * or null when the ids don't fit, the local group is missing or the target exists.
     */
    suspend fun rekeyLocalGroupToServer(localGroupId: Int, serverGroupId: Int): Int? {
        if (!GroupIds.isLocal(localGroupId)) return null
        if (GroupIds.isLocal(serverGroupId)) return null
        val old = groupDao.getById(localGroupId) ?: return null
        // An existing target row would be overwritten by upsert and its content mixed with the
        // moved content.
        if (groupDao.getById(serverGroupId) != null) return null
        // The new row is written before children are reassigned, so their rows always point at an
        // existing group. A missing lastOpenedAt is stamped now.
        groupDao.upsert(old.copy(id = serverGroupId, lastOpenedAt = old.lastOpenedAt ?: System.currentTimeMillis()))
        messengerDao.reassignGroup(localGroupId, serverGroupId)
        cardDao.reassignGroup(localGroupId, serverGroupId)
        categoryDao.reassignGroup(localGroupId, serverGroupId)
        setDao.reassignGroup(localGroupId, serverGroupId)
        historyDao.reassignGroup(localGroupId, serverGroupId)
        outboxDao.reassignGroup(localGroupId, serverGroupId)
        // The old row is deleted only after every child table has moved to the new id.
        groupDao.deleteById(localGroupId)
        prefsManager.moveGroupScopedSettings(localGroupId, serverGroupId)
        // Without this, the active id would point at the deleted local id and ensureDefaultGroup
        // would fall back to another group.
        if (prefsManager.activeGroupId == localGroupId) prefsManager.activeGroupId = serverGroupId
        return serverGroupId
    }

    private suspend fun removeGroupFromDevice(groupId: Int, defaultName: String): GroupRemovalResult? {
        // A missing row returns null before any file or table is touched.
        groupDao.getById(groupId) ?: return null

        cardDao.getAllCardsList(groupId).forEach { card ->
            listOfNotNull(card.imagePath, card.thumbPath, card.audioPath).forEach { path ->
                runCatching { File(path).takeIf { it.exists() }?.delete() }
            }
        }
        setDao.deleteAllSetCardsForGroup(groupId)
        setDao.deleteAllSetCategoriesForGroup(groupId)
        setDao.deleteAllSets(groupId)
        cardDao.deleteAllCards(groupId)
        categoryDao.deleteAllCategories(groupId)
        historyDao.deleteAllHistoryForGroup(groupId)
        messengerDao.deleteAllForGroup(groupId)
        outboxDao.deleteAllForGroup(groupId)
        groupDao.deleteById(groupId)
        prefsManager.clearGroupScopedSettings(groupId)
        // Removing a group that is not active leaves the active group as it was.
        if (prefsManager.activeGroupId != groupId) {
            return GroupRemovalResult(activeGroupId = prefsManager.activeGroupId)
        }

        // The removed group was active: switch to the first remaining group, or a new one.
        val existingGroupId = groupDao.getGroups().firstOrNull()?.id
        // The device is never left without a group; when the last one is removed, a new
        // auto-created group is made.
        val nextGroupId = existingGroupId ?: createLocalGroup(defaultName, autoCreated = true)
        // switchTo both activates the next group and sets the sync mode that group needs.
        switchTo(nextGroupId)
        // replacementGroupId is set only when a replacement group had to be created.
        return GroupRemovalResult(activeGroupId = nextGroupId, replacementGroupId = if (existingGroupId == null) nextGroupId else null)
    }
}
