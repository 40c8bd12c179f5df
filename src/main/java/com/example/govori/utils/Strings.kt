/*
 * Gathers the Android string resource IDs from the generated R.string class into one singleton,
 * grouped by screen or feature in nested objects, so callers can write
 * Strings.Settings.cardSorting instead of the raw resource name. Every property holds only an Int
 * resource ID, never the text itself. Turning one into localized text needs a Context or Compose
 * call at the use site, such as getString or stringResource. The nested objects share no state and
 * are independent of one another.
 */
package com.example.govori.utils

import com.example.govori.R

/**
 * Объект для доступа к строковым ресурсам
 */
object Strings {
    // Основные строки приложения
    val appName = R.string.app_name

    // Пустые состояния
    object EmptyStates {
        /**
         * EmptyStates.empty and History.empty point to different resources even though the
         * property names match, so callers must always qualify them with the enclosing object.
         */
        val empty = R.string.empty_state
        val noCards = R.string.no_cards
    }

    // Заглушки и плейсхолдеры
    object Category {
        /**
         * Kept in its own group so category screens can show this text while no category name is
         * available.
         */
        val placeholder = R.string.category_placeholder
    }

    // Коммуникатор
    object History {
        val title = R.string.communicator_history_title
        val menuTitle = R.string.communicator_history_menu_title
        /**
         * Together with filterModerated and filterUnmoderated, this gives three separate filter
         * labels, one resource per filter choice, so each can be translated on its own.
         */
        val filterAll = R.string.communicator_history_filter_all
        val filterModerated = R.string.communicator_history_filter_moderated
        val filterUnmoderated = R.string.communicator_history_filter_unmoderated
        val empty = R.string.communicator_history_empty
        /**
         * Because only the ID is stored, any arguments this string takes must be passed when it is
         * resolved, for example getString(id, arg).
         */
        val cardsFormat = R.string.communicator_history_cards_format
        val badgePhrase = R.string.communicator_history_badge_phrase
        val badgeAi = R.string.communicator_history_badge_ai
        val badgeManual = R.string.communicator_history_badge_manual
        val badgePending = R.string.communicator_history_badge_pending
        val badgeSynced = R.string.communicator_history_badge_synced
        val editPhrase = R.string.communicator_history_edit_phrase
        val editPhraseTitle = R.string.communicator_history_edit_phrase_title
        val phraseLabel = R.string.communicator_history_phrase_label
        /**
         * History keeps its own save and cancel IDs, separate from Actions.save and
         * Actions.cancel, so rewording the shared buttons does not change this dialog.
         */
        val save = R.string.communicator_history_save
        val cancel = R.string.communicator_history_cancel
    }

    // Навигация
    object Navigation {
        /**
         * Property names do not always match resource names: back maps to back_button and backDesc
         * to back_button_desc, so search by resource name when renaming.
         */
        val back = R.string.back_button
        val backDesc = R.string.back_button_desc
        val menuDesc = R.string.menu_button_desc
    }

    // Настройки
    object Settings {
        val displayBehavior = R.string.settings_display_behavior
        /**
         * Many Settings IDs use resource names without a settings prefix. R is generated at build
         * time, so renaming or deleting one of these resources in strings.xml breaks compilation
         * here until this line is updated.
         */
        val cardClickBehavior = R.string.card_click_behavior
        val playAudioText = R.string.play_audio_text
        val addToSelected = R.string.add_to_selected
        val removeOnRepeatClick = R.string.remove_on_repeat_click
        val closeCategoryOnAdd = R.string.close_category_on_add
        val clearSelectedOnSpeak = R.string.clear_selected_on_speak
        val showCategoryNavigation = R.string.show_category_navigation
        val selectedCardsPanelPosition = R.string.selected_cards_panel_position
        /**
         * aboveGrid and belowGrid label the two choices offered under selectedCardsPanelPosition.
         */
        val aboveGrid = R.string.above_grid
        val belowGrid = R.string.below_grid
        val panelVisibility = R.string.panel_visibility
        /**
         * alwaysShow and showWhenSelected label the two choices offered under panelVisibility.
         */
        val alwaysShow = R.string.always_show
        val showWhenSelected = R.string.show_when_selected
        val mainScreenDisplay = R.string.main_screen_display
        val showCategories = R.string.show_categories
        val cardSorting = R.string.card_sorting
        /**
         * The four sort criteria are listed here, and the direction labels follow further down,
         * from sortFrequentlyUsedFirst through sortDescending.
         */
        val sortAlphabetically = R.string.sort_alphabetically
        val sortByFrequency = R.string.sort_by_frequency
        val sortByLastUse = R.string.sort_by_last_use
        val sortCustom = R.string.sort_custom
        val sortDirection = R.string.sort_direction
        val securitySection = R.string.security_section
        /**
         * Labels for the security section. The pattern entry itself has its own texts in
         * PatternLock.
         */
        val requirePatternAdmin = R.string.require_pattern_admin
        val changePattern = R.string.change_pattern
        val defaultPatternNote = R.string.default_pattern_note
        val sortFrequentlyUsedFirst = R.string.sort_frequently_used_first
        val sortRarelyUsedFirst = R.string.sort_rarely_used_first
        val sortAscending = R.string.sort_ascending
        val sortDescending = R.string.sort_descending
        val systemSection = R.string.system_section
        /**
         * Each system toggle label is paired with a separate note resource, statusBarNote and
         * navigationBarNote.
         */
        val showStatusBar = R.string.show_status_bar
        val statusBarNote = R.string.status_bar_note
        val showNavigationBar = R.string.show_navigation_bar
        val navigationBarNote = R.string.navigation_bar_note
        val telegramSection = R.string.telegram_section
        /**
         * The messaging section has a toggle, two input labels, a save label and a note, each its
         * own resource.
         */
        val telegramSendCommunicator = R.string.telegram_send_communicator
        val telegramBotToken = R.string.telegram_bot_token
        val telegramChatIds = R.string.telegram_chat_ids
        val telegramSave = R.string.telegram_save
        val telegramNote = R.string.telegram_note
    }


// Общие действия
    object Actions {
        /**
         * These are shared button labels meant for reuse across screens. A screen that needs
         * different wording, such as History, declares its own IDs.
         */
        val save = R.string.save_button
        val delete = R.string.delete_button
        val cancel = R.string.cancel_button
        val done = R.string.done_button
        val later = R.string.later_button
        val update = R.string.update_button
        val ok = R.string.ok_button
    }

    // Админ экран
    object Admin {
        val title = R.string.admin_screen_title
        val settingsTts = R.string.admin_settings_tts
        val cardBehavior = R.string.admin_card_behavior
        val checkUpdates = R.string.admin_check_updates
        val searchHint = R.string.search_hint
        val takePhotoDesc = R.string.take_photo_desc
        val addCardDesc = R.string.add_card_desc
        val addCategoryDesc = R.string.add_category_desc
        val moveUpDesc = R.string.move_up_desc
        val moveDownDesc = R.string.move_down_desc

        // Вкладки
        val tabsCards = R.string.admin_tabs_cards
        /**
         * Tab labels for the admin screen, one ID per tab: cards, categories and sets.
         */
        val tabsCategories = R.string.admin_tabs_categories
        val tabsSets = R.string.admin_tabs_sets

        // Диалоги удаления категорий
        val confirmCategoryDeletionTitle = R.string.confirm_category_deletion_title
        /**
         * Category deletion and set deletion each have their own title and message pair, separate
         * from the card deletion texts in CardForm.
         */
        val confirmCategoryDeletionMessage = R.string.confirm_category_deletion_message

        // Диалоги удаления наборов
        val confirmSetDeletionTitle = R.string.confirm_set_deletion_title
        val confirmSetDeletionMessage = R.string.confirm_set_deletion_message

        // Описания для accessibility
        val addSetDesc = R.string.add_set_desc
        /**
         * setActiveDesc and setInactiveDesc describe the two states of a set for accessibility
         * services.
         */
        val setActiveDesc = R.string.set_active_desc
        val setInactiveDesc = R.string.set_inactive_desc
        val openMenuDesc = R.string.open_menu_desc

        // Сообщения
        val noCardsDisplay = R.string.no_cards_display
        /**
         * noCardsDisplay and nothingFound are different messages in different resources. They
         * should not be confused with EmptyStates.noCards.
         */
        val nothingFound = R.string.nothing_found

        // Описания для режима перемещения
        val sortModeOffDesc = R.string.sort_mode_off_desc
        /**
         * sortModeOffDesc and sortModeOnDesc describe the two states of the reorder toggle, and
         * reorderInstruction is the guidance text shown alongside it.
         */
        val sortModeOnDesc = R.string.sort_mode_on_desc
        val reorderInstruction = R.string.reorder_instruction
    }

    // Экран добавления/редактирования карточки
    object CardForm {
        /**
         * editTitle and addTitle let one form serve both modes. CategoryForm, SetForm and
         * SentenceForm follow the same pattern.
         */
        val editTitle = R.string.edit_card_title
        val addTitle = R.string.add_card_title
        val nameHint = R.string.card_name_hint
        val categoryLabel = R.string.card_category_label
        val noCategory = R.string.no_category

        // Диалог выбора изображения
        val galleryOption = R.string.gallery_option
        /**
         * One label per image source offered in the picker dialog, next to the gallery option.
         */
        val cameraOption = R.string.camera_option
        val yandexOption = R.string.yandex_option
        val unsplashOption = R.string.unsplash_option
        val arasaacOption = R.string.arasaac_option
        val croppingTitle = R.string.cropping_title

        // Описания для accessibility
        val selectedImageDesc = R.string.selected_image_desc
        /**
         * Accessibility descriptions for the chosen image and the crop control.
         */
        val cropDesc = R.string.crop_desc

        // Диалог удаления
        val confirmDeletionTitle = R.string.confirm_deletion_title
        /**
         * Card deletion has its own title and message, separate from the Admin confirmations for
         * categories and sets.
         */
        val confirmDeletionMessage = R.string.confirm_deletion_message
    }

    // Настройки TTS
    object Tts {
        /**
         * Voice list labels. voiceInfoFormat, like other format-named IDs, takes any arguments
         * when it is resolved.
         */
        val russianVoices = R.string.russian_tts_voices
        val apiRequirement = R.string.tts_api_requirement
        val noRussianVoices = R.string.no_russian_voices
        val voiceInfoFormat = R.string.voice_info_format
        val networkRequired = R.string.network_required
        val localVoice = R.string.local_voice
        val localVoiceShort = R.string.local_voice_short
        /**
         * The gender and default-locale labels are separate resources, so each can be localized on
         * its own.
         */
        val voiceGenderMale = R.string.voice_gender_male
        val voiceGenderFemale = R.string.voice_gender_female
        val voiceLocaleDefault = R.string.voice_locale_default
        val playDemoDesc = R.string.play_demo_desc

        // Источник голоса
        val voiceSource = R.string.voice_source
        val voiceSourceNote = R.string.voice_source_note
        /**
         * Each voice provider label has a matching note resource.
         */
        val androidTtsProvider = R.string.android_tts_provider
        val androidTtsProviderNote = R.string.android_tts_provider_note
        val yandexProvider = R.string.yandex_provider
        val yandexProviderNote = R.string.yandex_provider_note

        // Быстрая настройка
        val saveVoiceChoice = R.string.save_voice_choice
        val voiceAutoSaveNote = R.string.voice_auto_save_note
        /**
         * The billing texts come as a set of warning, cost, low and exhausted. Search has a
         * parallel set for image lookups.
         */
        val yandexBillingWarning = R.string.yandex_billing_warning
        val yandexBillingCost = R.string.yandex_billing_cost
        val yandexBillingLow = R.string.yandex_billing_low
        val yandexBillingExhausted = R.string.yandex_billing_exhausted
        /**
         * audioCacheStats is the only cache-related string in this group.
         */
        val audioCacheStats = R.string.audio_cache_stats
    }

    // Обновления
    object Update {
        val availableTitle = R.string.update_available_title
        /**
         * The current version, new version and size entries are separate IDs, so values are
         * supplied when each one is resolved.
         */
        val currentVersionFormat = R.string.current_version_format
        val newVersionFormat = R.string.new_version_format
        val whatsNew = R.string.whats_new
        val sizeFormat = R.string.size_format
        val downloading = R.string.downloading_update
        val latestVersion = R.string.latest_version_message
        /**
         * latestVersion and noUpdatesFound are distinct resources for the two no-update outcomes.
         */
        val noUpdatesFound = R.string.no_updates_found
    }

    // Экран добавления/редактирования категории
    object CategoryForm {
        val editTitle = R.string.edit_category_title
        val addTitle = R.string.add_category_title
        /**
         * Only three IDs exist for category forms. Deletion confirmations live in Admin.
         */
        val nameHint = R.string.category_name_hint
    }

    // Экран добавления/редактирования набора
    object SetForm {
        val editTitle = R.string.edit_set_title
        val addTitle = R.string.add_set_title
        val nameHint = R.string.set_name_hint
        /**
         * categoriesNone is the alternative label when a set has no categories to list.
         */
        val categoriesTitle = R.string.set_categories_title
        val categoriesNone = R.string.set_categories_none
        val cardsInSet = R.string.set_cards_in_set
    }

    // Экран блокировки паттерном
    object PatternLock {
        val title = R.string.pattern_lock_title
        val wrong = R.string.pattern_lock_wrong
        /**
         * attemptsLeft is a separate resource from wrong, so the count text can change without
         * altering the error text.
         */
        val attemptsLeft = R.string.pattern_lock_attempts_left
        val changeTitle = R.string.change_pattern_title
        /**
         * drawNew, repeat and notMatch cover the steps of changing a pattern. changeTitle heads
         * that flow.
         */
        val drawNew = R.string.draw_new_pattern
        val repeat = R.string.repeat_pattern
        val notMatch = R.string.patterns_not_match
    }

    // Диалоги поиска изображений
    object Search {
        /**
         * One dialog title per image search source. hintArasaac is the only source-specific hint.
         */
        val yandexTitle = R.string.yandex_search_title
        val unsplashTitle = R.string.unsplash_search_title
        val arasaacTitle = R.string.arasaac_search_title
        val hintArasaac = R.string.search_hint_arasaac
        val general = R.string.search_general
        val button = R.string.search_button

        // Биллинг
        val imageBillingCost = R.string.image_search_billing_cost
        /**
         * These billing IDs parallel those in Tts but point to different resources for image
         * search.
         */
        val imageBillingLow = R.string.image_search_billing_low
        val imageBillingExhausted = R.string.image_search_billing_exhausted
    }

    // Экран добавления предложения
    object SentenceForm {
        val editTitle = R.string.edit_sentence_title
        val addTitle = R.string.add_sentence_title
        /**
         * keyHint and generatedHint label two separate fields of the sentence form.
         */
        val keyHint = R.string.sentence_key_hint
        val generatedHint = R.string.generated_sentence_hint
    }
}
