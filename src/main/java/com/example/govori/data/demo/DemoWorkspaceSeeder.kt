/*
 * Loads a locale's bundled demo seed.json from assets, copies its images into app storage and
 * inserts a set, its categories and its cards for one group inside a single Room transaction. The
 * JSON uses its own ids, so each insert helper returns a map from seed id to database id, and
 * later steps resolve references through those maps. This is why the set goes in first, then
 * categories, then cards. After the transaction it writes preferences from the config and
 * messenger blocks, may record a greeting turn in history, and stores what was seeded. seed
 * returns the set name, or null when no bundle or readable seed exists.
 */
package com.example.govori.data.demo

import android.content.Context
import androidx.room.withTransaction
import com.example.govori.R
import com.example.govori.data.AppDatabase
import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryDao
import com.example.govori.data.CategoryEntity
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.MessengerDao
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueQuickReply
import com.example.govori.messenger.LocalVirtualInterlocutor
import com.example.govori.messenger.MessengerMode
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.messenger.QuickReplyBehavior
import com.example.govori.messenger.dialogueCardsToJson
import com.example.govori.messenger.dialogueQuickRepliesToJson
import com.example.govori.utils.CommunicatorBehaviorDefaults
import com.example.govori.utils.HistoryComboCard
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.buildHistoryComboKey
import com.example.govori.utils.cardClickBehaviorFromSyncValue
import com.example.govori.utils.cardSortMethodFromSyncValue
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.InputStreamReader
import java.util.HashMap
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/** Seeds the bundled demo set into a workspace. */
@Singleton
class DemoWorkspaceSeeder @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: AppDatabase,
    private val cardDao: CardDao,
    private val categoryDao: CategoryDao,
    private val setDao: SetDao,
    private val historyDao: CommunicatorHistoryDao,
    private val messengerDao: MessengerDao,
    private val prefsManager: PrefsManager,
) : DemoSeeder {

    /**
     * Passes no override, so the bundle is chosen from the demo_bundle_locale string resource.
     */
    override suspend fun seed(groupId: Int): String? = seed(groupId, bundleOverride = null)

    /** Seeds [groupId]; [bundleOverride] (e.g. "en"/"ru") wins over the demo_bundle_locale resource. */
    suspend fun seed(groupId: Int, bundleOverride: String?): String? {
        // pickBundle returns null only when neither the ru nor the en bundle ships. In that case
        // nothing is copied or inserted.
        val bundle = pickBundle(bundleOverride ?: context.getString(R.string.demo_bundle_locale)) ?: return null
        // A missing or unparsable seed.json, or a top level that is not an object, becomes null
        // here and aborts before any write. The whole file is read into memory before parsing.
        val seed = runCatching {
            context.assets.open("$DEMO_ROOT/$bundle/seed.json").use {
                JsonParser().parse(InputStreamReader(it, Charsets.UTF_8).readText()).asJsonObject
            }
        }.getOrNull() ?: return null
        // Images are copied before the transaction, so the copied files stay on disk even if the
        // inserts later roll back.
        val images = copyImages(bundle, seed)
        val setName = seed.getAsJsonObject("set")?.get("name")?.asString ?: DEFAULT_SET_NAME

        // Values only the in-transaction inserts compute; read after the block.
        var setId = 0
        var cardIds: Map<Int, Int> = emptyMap()
        var greetingText = ""
        var greetingCards: List<DialogueCard> = emptyList()
        var greetingReplies: List<DialogueQuickReply> = emptyList()
        // If any insert throws, the transaction rolls back and the exception leaves seed before
        // any preference is written. Greeting values are built inside the block because they need
        // cardIds.
        database.withTransaction {
            setId = insertSet(groupId, seed, setName)
            val categoryIds = insertCategories(groupId, setId, seed, images)
            cardIds = insertCards(groupId, setId, seed, images, categoryIds)
            // Without a dialogue block, greetingText stays empty and the check after the block
            // skips writeGreeting.
            seed.getAsJsonObject("dialogue")?.let { dialogue ->
                greetingText = dialogue.get("text")?.asString ?: ""
                greetingCards = buildGreetingCards(dialogue, cardIds, images, seed)
                greetingReplies = buildQuickReplies(dialogue, cardIds, images, seed)
            }
        }
        // Prefs and the greeting are written outside the transaction.
        prefsManager.activeGroupId = groupId
        prefsManager.activeSetId = setId
        applyConfig(seed)
        applyMessengerSettings(seed)
        if (greetingText.isNotEmpty()) {
            writeGreeting(groupId, setId, greetingText, greetingCards, greetingReplies)
        }
        // Remember what was seeded.
        prefsManager.demoSeedGroupId = groupId
        // Counts map entries, so cards sharing a seed id count once. With no cards the count is 0
        // and the max id falls back to 0.
        prefsManager.demoSeedCardCount = cardIds.size
        prefsManager.demoSeedMaxCardId = cardIds.values.maxOrNull() ?: 0
        return setName
    }

    /** Applies the seed's config block to PrefsManager. */
    private fun applyConfig(seed: JsonObject) {
        val cfg = seed.getAsJsonObject("config") ?: return
        // Both helpers return null for an absent or JSON-null key, which leaves that preference
        // untouched. str also treats blank strings as absent.
        fun bool(key: String) = cfg.get(key)?.takeIf { !it.isJsonNull }?.asBoolean
        fun str(key: String) = cfg.get(key)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        bool("cards_in_folders")?.let { prefsManager.showCategoriesOnMain = it }
        bool("show_disabled_cards")?.let { prefsManager.showDisabledCards = it }
        bool("cards_scroll_by_screen")?.let { prefsManager.cardsScrollByScreen = it }
        bool("use_ai_phrase_generation")?.let { prefsManager.useAiPhraseGeneration = it }
        // The ?.let chain keeps the current behavior when the converter yields null for an unknown
        // value.
        str("click_card_behavior")?.let { cardClickBehaviorFromSyncValue(it) }
            ?.let { prefsManager.cardClickBehavior = it }
        str("cards_sort")?.let { cardSortMethodFromSyncValue(it) }
            ?.let { prefsManager.cardSortMethod = it }
        // These two are written on every call. When the key is absent, the defaults helper
        // receives null and decides the value.
        prefsManager.clearSelectedCardsOnPlay =
            CommunicatorBehaviorDefaults.clearSelectedCardsOnPlay(bool("cards_delete_after_play"))
        prefsManager.closeCategoryOnCardSelection =
            CommunicatorBehaviorDefaults.closeCategoryOnCardSelection(bool("close_category_on_card_selection"))
        // The voice provider is reset on every call that has a config block, falling back to
        // "browser" when the key is absent or blank.
        prefsManager.cardsVoiceProvider = str("voice_provider") ?: "browser"
        // The voice list is always replaced, with nulls and blank entries dropped. A missing array
        // clears any previous list.
        prefsManager.preferredBrowserVoices =
            cfg.getAsJsonArray("preferred_voices")?.mapNotNull { it.takeUnless(JsonElement::isJsonNull)?.asString?.takeIf(String::isNotBlank) }
                ?: emptyList()
    }

    /** Applies the seed's messenger block over the current messenger settings. */
    private fun applyMessengerSettings(seed: JsonObject) {
        val settings = seed.getAsJsonObject("messenger") ?: return
        fun str(key: String) = settings.get(key)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        fun bool(key: String) = settings.get(key)?.takeIf { !it.isJsonNull }?.asBoolean
        val current = prefsManager.messengerSettings
        // Every field falls back to the current value, so a key that is absent or blank leaves
        // that setting as it was.
        prefsManager.messengerSettings = current.copy(
            mode = str("mode")?.let { MessengerMode.fromWire(it) } ?: current.mode,
            quickReplyBehavior = str("quick_reply_behavior")?.let { QuickReplyBehavior.fromWire(it) }
                ?: current.quickReplyBehavior,
            ownMessageTapBehavior = str("own_message_tap_behavior")?.let { OwnMessageTapBehavior.fromWire(it) }
                ?: current.ownMessageTapBehavior,
            userInputCards = bool("user_input_cards") ?: current.userInputCards,
            userInputText = bool("user_input_text") ?: current.userInputText,
            userInputAudio = bool("user_input_audio") ?: current.userInputAudio,
        )
    }

    /** The requested bundle when shipped, else the first of "ru"/"en" that exists; null if none. */
    private fun pickBundle(primaryLocale: String): String? {
        // Only an exact "ru" after lowercasing keeps Russian. For example, "RU" becomes "ru",
        // while "ru-RU", "de" or "en-US" become "en".
        val tag = primaryLocale.lowercase().let { if (it == "ru") "ru" else "en" }
        // The candidates are probed in order by opening and closing each seed.json. For example,
        // tag "en" gives ["en", "ru"] after distinct, so a missing en bundle falls back to ru.
        return listOf(tag, "ru", "en").distinct().firstOrNull { bundle ->
            runCatching { context.assets.open("$DEMO_ROOT/$bundle/seed.json").close() }.isSuccess
        }
    }

    /** Copies each unique bundled image once into filesDir/demo/ (skipped when already present); returns seed-relative path → absolute file path. */
    private fun copyImages(bundle: String, seed: JsonObject): Map<String, String> {
        // One shared folder serves every bundle, and targets are named by the last path segment
        // only.
        val outDir = File(context.filesDir, DEMO_ROOT).apply { mkdirs() }
        val paths = HashMap<String, String>()
        (seed.getAsJsonArray("cards")?.toList().orEmpty() + seed.getAsJsonArray("categories")?.toList().orEmpty())
            .asSequence()
            .mapNotNull { it.asJsonObject.get("image")?.takeIf { e -> !e.isJsonNull }?.asString }
            .forEach { imageRel ->
                if (imageRel in paths) return@forEach
                val target = File(outDir, imageRel.substringAfterLast('/'))
                val path = runCatching {
                    // A non-empty file already present is reused, so reseeding skips the copy. A
                    // zero-length file is rewritten.
                    if (target.exists() && target.length() != 0L) return@runCatching target.absolutePath
                    context.assets.open("$DEMO_ROOT/$bundle/$imageRel").use { input ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                    target.absolutePath
                }.getOrNull() ?: return@forEach  // one bad asset shouldn't abort the seed
                // Images that failed to copy get no entry, so cards and categories that reference
                // them end up with a null image path.
                paths[imageRel] = path
            }
        return paths
    }

    /**
     * A missing set block yields categories-on-main true, disabled cards hidden and no click
     * behavior. The returned row id is narrowed to Int.
     */
    private suspend fun insertSet(groupId: Int, seed: JsonObject, name: String): Int {
        val set = seed.getAsJsonObject("set")
        return setDao.insert(
            SetEntity(
                groupId = groupId,
                name = name,
                showCategoriesOnMainScreen = set?.get("cards_in_folders")?.asBoolean ?: true,
                showDisabledCards = set?.get("show_disabled_cards")?.asBoolean ?: false,
                clickCardBehavior = set?.get("click_card_behavior")?.takeIf { !it.isJsonNull }?.asString,
            ),
        ).toInt()
    }

    /** Returns seed card id → inserted card id. */
    private suspend fun insertCards(
        groupId: Int,
        setId: Int,
        seed: JsonObject,
        images: Map<String, String>,
        categoryIds: Map<Int, Int>,
    ): Map<Int, Int> {
        val mapping = HashMap<Int, Int>()
        seed.getAsJsonArray("cards")?.asSequence()?.map { it.asJsonObject }?.forEach { card ->
            val imageRel = card.get("image")?.takeIf { !it.isJsonNull }?.asString
            val unavailable = card.get("unavailable_now")?.asBoolean ?: false
            // Each card must have name and id. If either is missing, get returns null, the access
            // throws and the whole transaction rolls back. A category_id absent from categoryIds
            // gives the card no category.
            val id = cardDao.insertCardReturningId(
                CardEntity(
                    groupId = groupId,
                    name = card.get("name").asString,
                    sortOrder = card.get("order")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                    imagePath = imageRel?.let { images[it] },
                    categoryId = card.get("category_id")?.takeIf { !it.isJsonNull }?.asInt?.let(categoryIds::get),
                    unavailableNow = unavailable,
                ),
            ).toInt()
            // A repeated seed id overwrites the earlier mapping, although both rows stay inserted.
            mapping[card.get("id").asInt] = id
            // The set link copies the card's unavailable flag and order, defaulting the order to
            // 0.
            setDao.insertSetCardCrossRef(SetCardCrossRef(setId, id, unavailable, card["order"]?.takeIf { !it.isJsonNull }?.asInt ?: 0))
        }
        return mapping
    }

    private suspend fun insertCategories(
        groupId: Int,
        setId: Int,
        seed: JsonObject,
        @Suppress("UNUSED_PARAMETER") images: Map<String, String>,
    ): Map<Int, Int> {
        val mapping = HashMap<Int, Int>()
        // The sort is stable, so top-level categories come first and each group keeps its file
        // order. A parent_id resolves only if that parent was already inserted; otherwise parentId
        // stays null.
        seed.getAsJsonArray("categories")?.asSequence()?.map { it.asJsonObject }
            ?.sortedBy { if (it.get("parent_id")?.takeIf { e -> !e.isJsonNull } == null) 0 else 1 }  // parents first
            ?.forEach { category ->
                val parentDemoId = category.get("parent_id")?.takeIf { !it.isJsonNull }?.asInt
                val id = categoryDao.insertReturningId(
                    CategoryEntity(
                        groupId = groupId,
                        name = category.get("name").asString,
                        sortOrder = category.get("order")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                        parentId = parentDemoId?.let(mapping::get),
                    ),
                ).toInt()
                mapping[category.get("id").asInt] = id
                setDao.insertSetCategoryCrossRef(SetCategoryCrossRef(setId = setId, categoryId = id, sortOrder = category["order"]?.takeIf { !it.isJsonNull }?.asInt ?: 0))
            }
        return mapping
    }

    private fun buildGreetingCards(
        dialogue: JsonObject,
        cardIds: Map<Int, Int>,
        images: Map<String, String>,
        seed: JsonObject,
    ): List<DialogueCard> {
        // Ids that are not in the seed's cards, or that were not inserted, are dropped.
        val demoCards = dialogue.getAsJsonArray("card_ids")
            ?.mapNotNull { demoCard(it.asInt, cardIds, images, seed) } ?: emptyList()
        if (demoCards.isEmpty()) return emptyList()
        // Cards are framed by "?" markers on both sides.
        val questionMark = DialogueCard(name = "?")
        // For example, two resolved cards A and B give [?, A, B, ?]. With none resolved there are
        // no markers at all.
        return listOf(questionMark) + demoCards + questionMark
    }

    private fun buildQuickReplies(
        dialogue: JsonObject,
        cardIds: Map<Int, Int>,
        images: Map<String, String>,
        seed: JsonObject,
    ): List<DialogueQuickReply> {
        val array = dialogue.getAsJsonArray("quick_replies") ?: return emptyList()
        // Keys follow array position, so the first reply gets "demo-reply-0". A missing text
        // becomes "", and a missing or unresolved card_id gives an empty cards list.
        return array.mapIndexed { index, element ->
            val obj = element.asJsonObject
            val card = obj.get("card_id")?.takeIf { !it.isJsonNull }?.asInt
                ?.let { demoCard(it, cardIds, images, seed) }
            DialogueQuickReply(
                key = "demo-reply-$index",
                text = obj.get("text")?.asString ?: "",
                cards = listOfNotNull(card),
            )
        }
    }

    private fun demoCard(
        seedCardId: Int,
        cardIds: Map<Int, Int>,
        images: Map<String, String>,
        seed: JsonObject,
    ): DialogueCard? {
        // Each call scans the seed's cards array linearly. The result is null when the id is
        // absent from the JSON or has no inserted row.
        val src = seed.getAsJsonArray("cards")?.map { it.asJsonObject }
            ?.find { it.get("id").asInt == seedCardId } ?: return null
        val newId = cardIds[seedCardId] ?: return null
        val imageRel = src.get("image")?.takeIf { !it.isJsonNull }?.asString
        // The image is set only when copyImages produced a file for that path.
        return DialogueCard(cardId = newId, name = src.get("name").asString, image = imageRel?.let { images[it] })
    }

    /**
     * Writes the demo greeting as a companion dialogue turn in history and stamps it as the
     * conversation's last message. No-op when the group has no companion binding.
     */
    private suspend fun writeGreeting(
        groupId: Int,
        setId: Int,
        text: String,
        cards: List<DialogueCard>,
        quickReplies: List<DialogueQuickReply>,
    ) {
        // Without interlocutor ids for the group, neither history nor conversation is touched.
        val ids = LocalVirtualInterlocutor.ids(groupId) ?: return
        // Question-mark entries are excluded from the spoken count. For example, [?, A, B, ?]
        // leaves 2 spoken cards, so the type is "phrase"; one or zero spoken cards give "card".
        // The CSV joins only non-null card ids, such as "12,13", while comboKey and cardsSnapshot
        // use the full list including markers.
        val spoken = cards.filterNot(DialogueCard::isQuestionMark)
        // Epoch seconds, shared by createdAt, updatedAt and the conversation's lastMessageAt so
        // that they match.
        val now = System.currentTimeMillis() / 1000
        val entity = CommunicatorHistoryEntity(
            groupId = groupId,
            setId = setId,
            type = if (spoken.size > 1) "phrase" else "card",
            isPhrase = spoken.size > 1,
            text = text,
            cardIdsCsv = spoken.mapNotNull(DialogueCard::cardId).joinToString(","),
            createdAt = now,
            updatedAt = now,
            channel = "dialogue",
            sender = "companion",
            comboKey = buildHistoryComboKey(cards.map { HistoryComboCard(it.cardId, it.name) }),
            cardsSnapshot = dialogueCardsToJson(cards),
            quickReplies = dialogueQuickRepliesToJson(quickReplies),
            conversationId = ids.conversationId,
            senderProfileId = ids.interlocutorProfileId,
            clientMessageId = UUID.randomUUID().toString(),
            inputMode = "cards",
        )
        historyDao.insertHistory(entity)
        // The history row is written regardless. The conversation's last message is updated only
        // if that conversation already exists.
        messengerDao.getConversation(ids.conversationId)?.let { conv ->
            messengerDao.upsertConversation(conv.copy(lastMessageAt = now, lastMessageText = text))
        }
    }

    companion object {
        /**
         * Names both the asset folder holding the bundles and the subfolder of filesDir where
         * images are copied.
         */
        private const val DEMO_ROOT = "demo"
        /**
         * Used when the seed has no set.name.
         */
        private const val DEFAULT_SET_NAME = "Демо"
    }
}
