/*
 * Builds one scrolling settings page from the caller's current values. Each radio-style option
 * counts as selected when the current value equals its enum constant, and a tap calls the matching
 * change callback with that constant. Each switch or slider passes its new value straight up. Only
 * the Telegram drafts are stored here, so every other control shows a change only after the caller
 * passes the new value back. Sections are separated by SectionTitle, and slider ranges come from
 * CommunicatorGeometry.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.govori.R
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.CommunicatorGeometry
import com.example.govori.utils.Strings

/**
 * Appearance and card behaviour: what a card tap does, the selected-cards panel, the board's
 * options, sorting, item sizes and spacing, the system bars, the theme and Telegram forwarding.
 * Every control reports its new value at once, except the Telegram fields, which are saved
 * together with their button.
 */
@Composable
fun CardBehaviorSettingsScreen(
    cardClickBehavior: CardClickBehavior,
    onCardClickBehaviorChange: (CardClickBehavior) -> Unit,
    selectedCardsPosition: SelectedCardsDisplayPosition,
    onSelectedCardsPositionChange: (SelectedCardsDisplayPosition) -> Unit,
    selectedCardsDisplayVisibility: SelectedCardsDisplayVisibility,
    onSelectedCardsDisplayVisibilityChange: (SelectedCardsDisplayVisibility) -> Unit,
    groupShowDisabledCards: Boolean,
    onGroupShowDisabledCardsChange: (Boolean) -> Unit,
    cardsScrollByScreen: Boolean,
    onCardsScrollByScreenChange: (Boolean) -> Unit,
    backButtonType: BackButtonType,
    onBackButtonTypeChange: (BackButtonType) -> Unit,
    removeCardOnSecondClick: Boolean,
    onRemoveCardOnSecondClickChange: (Boolean) -> Unit,
    closeCategoryOnCardSelection: Boolean,
    onCloseCategoryOnCardSelectionChange: (Boolean) -> Unit,
    clearSelectedCardsOnPlay: Boolean,
    onClearSelectedCardsOnPlayChange: (Boolean) -> Unit,
    useAiPhraseGeneration: Boolean,
    onUseAiPhraseGenerationChange: (Boolean) -> Unit,
    showCategoryNavigationPanel: Boolean,
    onShowCategoryNavigationPanelChange: (Boolean) -> Unit,
    cardSortMethod: CardSortMethod,
    onCardSortMethodChange: (CardSortMethod) -> Unit,
    showStatusBar: Boolean,
    onShowStatusBarChange: (Boolean) -> Unit,
    showNavigationBar: Boolean,
    onShowNavigationBarChange: (Boolean) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    cardWidthDp: Float,
    onCardWidthDpChange: (Float) -> Unit,
    cardSpacingH: Float,
    onCardSpacingHChange: (Float) -> Unit,
    cardSpacingV: Float,
    onCardSpacingVChange: (Float) -> Unit,
    categoryWidthDp: Float,
    onCategoryWidthDpChange: (Float) -> Unit,
    categorySpacingH: Float,
    onCategorySpacingHChange: (Float) -> Unit,
    categorySpacingV: Float,
    onCategorySpacingVChange: (Float) -> Unit,
    communicatorTgEnabled: Boolean,
    communicatorTgBotToken: String,
    communicatorTgChatIds: List<String>,
    onUpdateCommunicatorTelegramSettings: (Boolean, String, List<String>) -> Unit,
    onNavigateToCategoriesSizeAdjust: () -> Unit,
    onNavigateToCardsSizeAdjust: () -> Unit,
    onBack: () -> Unit,
) {
    // The list pads for the top bar first, then scrolls, then applies its own 16 dp inset inside
    // the scrolled content, so that inset scrolls along with the items.
    Scaffold(
        topBar = {
            GovoriTopBar(
                title = stringResource(Strings.Settings.displayBehavior),
                onBack = onBack,
                backTestTag = "cardBehaviorSettingsBackButton"
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .testTag("cardBehaviorSettingsList"),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The first section passes first = true, so no spacing or divider is drawn above it.
            SectionTitle(stringResource(Strings.Settings.cardClickBehavior), first = true)
            // A tap only reports the constant; the option appears selected once the caller's new
            // cardClickBehavior comes back equal to it.
            ModeOption(
                text = stringResource(Strings.Settings.playAudioText),
                selected = cardClickBehavior == CardClickBehavior.PLAY_AUDIO,
                enabled = true,
                tag = "cardClickPlayAudio"
            ) { onCardClickBehaviorChange(CardClickBehavior.PLAY_AUDIO) }
            ModeOption(
                text = stringResource(Strings.Settings.addToSelected),
                selected = cardClickBehavior == CardClickBehavior.ADD_TO_SELECTED,
                enabled = true,
                tag = "cardClickAddToSelected"
            ) { onCardClickBehaviorChange(CardClickBehavior.ADD_TO_SELECTED) }
            // These switches pass the new Boolean straight to their callback. Their checked state
            // follows the parameter, not local state.
            SettingSwitch(
                title = stringResource(Strings.Settings.removeOnRepeatClick),
                checked = removeCardOnSecondClick,
                enabled = true,
                tag = "removeCardOnSecondClick",
                onChange = onRemoveCardOnSecondClickChange
            )
            SettingSwitch(
                title = stringResource(Strings.Settings.closeCategoryOnAdd),
                checked = closeCategoryOnCardSelection,
                enabled = true,
                tag = "closeCategoryOnCardSelection",
                onChange = onCloseCategoryOnCardSelectionChange
            )
            SettingSwitch(
                title = stringResource(Strings.Settings.clearSelectedOnSpeak),
                checked = clearSelectedCardsOnPlay,
                enabled = true,
                tag = "clearSelectedCardsOnPlay",
                onChange = onClearSelectedCardsOnPlayChange
            )
            // The only switch in this section with a description, which warns that the server
            // builds the phrase and spends tokens.
            SettingSwitch(
                title = "Составлять фразу с помощью ИИ",
                description = "Выбранные карточки превращаются в связную фразу на сервере; за это списываются токены.",
                checked = useAiPhraseGeneration,
                enabled = true,
                tag = "useAiPhraseGeneration",
                onChange = onUseAiPhraseGenerationChange
            )

            // Position and visibility are separate settings: position puts the panel above or
            // below the grid, and visibility chooses between ALWAYS and WHEN_NOT_EMPTY.
            SectionTitle(stringResource(Strings.Settings.selectedCardsPanelPosition))
            ModeOption(
                text = stringResource(Strings.Settings.aboveGrid),
                selected = selectedCardsPosition == SelectedCardsDisplayPosition.ABOVE_GRID,
                enabled = true,
                tag = "selectedCardsAboveGrid"
            ) { onSelectedCardsPositionChange(SelectedCardsDisplayPosition.ABOVE_GRID) }
            ModeOption(
                text = stringResource(Strings.Settings.belowGrid),
                selected = selectedCardsPosition == SelectedCardsDisplayPosition.BELOW_GRID,
                enabled = true,
                tag = "selectedCardsBelowGrid"
            ) { onSelectedCardsPositionChange(SelectedCardsDisplayPosition.BELOW_GRID) }

            SectionTitle(stringResource(Strings.Settings.panelVisibility))
            ModeOption(
                text = stringResource(Strings.Settings.alwaysShow),
                selected = selectedCardsDisplayVisibility == SelectedCardsDisplayVisibility.ALWAYS,
                enabled = true,
                tag = "selectedCardsAlwaysShow"
            ) { onSelectedCardsDisplayVisibilityChange(SelectedCardsDisplayVisibility.ALWAYS) }
            ModeOption(
                text = stringResource(Strings.Settings.showWhenSelected),
                selected = selectedCardsDisplayVisibility == SelectedCardsDisplayVisibility.WHEN_NOT_EMPTY,
                enabled = true,
                tag = "selectedCardsWhenNotEmpty"
            ) { onSelectedCardsDisplayVisibilityChange(SelectedCardsDisplayVisibility.WHEN_NOT_EMPTY) }

            // Main-screen switches. The scroll-by-screen title comes from an Android string
            // resource rather than the Strings object.
            SectionTitle(stringResource(Strings.Settings.mainScreenDisplay))
            SettingSwitch(
                title = stringResource(Strings.Settings.showCategoryNavigation),
                checked = showCategoryNavigationPanel,
                enabled = true,
                tag = "showCategoryNavigationPanel",
                onChange = onShowCategoryNavigationPanelChange
            )
            SettingSwitch(
                title = "Показывать недоступные карточки",
                checked = groupShowDisabledCards,
                enabled = true,
                tag = "groupShowDisabledCards",
                onChange = onGroupShowDisabledCardsChange
            )
            SettingSwitch(
                title = stringResource(R.string.scroll_cards_by_screen),
                checked = cardsScrollByScreen,
                enabled = true,
                tag = "cardsScrollByScreen",
                onChange = onCardsScrollByScreenChange
            )
            // A plain titleSmall heading rather than SectionTitle, so the back-button choice stays
            // inside the main-screen section with no divider.
            Text("Кнопка «Назад»", style = MaterialTheme.typography.titleSmall)
            // BackButtonType has two options here: HEADER or FIRST_CARD.
            ModeOption(
                text = "В заголовке",
                selected = backButtonType == BackButtonType.HEADER,
                enabled = true,
                tag = "backButtonHeader"
            ) { onBackButtonTypeChange(BackButtonType.HEADER) }
            ModeOption(
                text = "Первой карточкой",
                selected = backButtonType == BackButtonType.FIRST_CARD,
                enabled = true,
                tag = "backButtonFirstCard"
            ) { onBackButtonTypeChange(BackButtonType.FIRST_CARD) }

            // The sort options map one to one onto CUSTOM_ORDER, USAGE_COUNT and LAST_USED.
            SectionTitle(stringResource(Strings.Settings.cardSorting))
            ModeOption(
                text = stringResource(Strings.Settings.sortCustom),
                selected = cardSortMethod == CardSortMethod.CUSTOM_ORDER,
                enabled = true,
                tag = "cardSortCustom"
            ) { onCardSortMethodChange(CardSortMethod.CUSTOM_ORDER) }
            ModeOption(
                text = stringResource(Strings.Settings.sortByFrequency),
                selected = cardSortMethod == CardSortMethod.USAGE_COUNT,
                enabled = true,
                tag = "cardSortUsage"
            ) { onCardSortMethodChange(CardSortMethod.USAGE_COUNT) }
            ModeOption(
                text = stringResource(Strings.Settings.sortByLastUse),
                selected = cardSortMethod == CardSortMethod.LAST_USED,
                enabled = true,
                tag = "cardSortLastUsed"
            ) { onCardSortMethodChange(CardSortMethod.LAST_USED) }

            // Sliders report every drag position as it happens. Width sliders pass isSize, so they
            // use the item size range and snap to steps; spacing sliders are continuous.
            SectionTitle("Размеры и отступы")
            SizeSlider("Ширина карточек", cardWidthDp, onCardWidthDpChange, "cardWidthSlider", isSize = true)
            SizeSlider("Отступы между карточками по горизонтали", cardSpacingH, onCardSpacingHChange, "cardSpacingHSlider")
            SizeSlider("Отступы между карточками по вертикали", cardSpacingV, onCardSpacingVChange, "cardSpacingVSlider")
            // Opens the on-screen adjuster for cards, placed after the card sliders; the
            // categories button follows the category sliders the same way.
            OutlinedButton(
                onClick = onNavigateToCardsSizeAdjust,
                modifier = Modifier.testTag("cardsSizeAdjustButton")
            ) { Text("Настроить карточки на главном экране") }
            // The category sliders mirror the card ones, using their own values and callbacks.
            SizeSlider("Ширина категорий", categoryWidthDp, onCategoryWidthDpChange, "categoryWidthSlider", isSize = true)
            SizeSlider("Отступы между категориями по горизонтали", categorySpacingH, onCategorySpacingHChange, "categorySpacingHSlider")
            SizeSlider("Отступы между категориями по вертикали", categorySpacingV, onCategorySpacingVChange, "categorySpacingVSlider")
            OutlinedButton(
                onClick = onNavigateToCategoriesSizeAdjust,
                modifier = Modifier.testTag("categoriesSizeAdjustButton")
            ) { Text("Настроить категории на главном экране") }

            // The system bar switches show explanatory notes under their titles.
            SectionTitle(stringResource(Strings.Settings.systemSection))
            SettingSwitch(
                title = stringResource(Strings.Settings.showStatusBar),
                description = stringResource(Strings.Settings.statusBarNote),
                checked = showStatusBar,
                enabled = true,
                tag = "showStatusBar",
                onChange = onShowStatusBarChange
            )
            SettingSwitch(
                title = stringResource(Strings.Settings.showNavigationBar),
                description = stringResource(Strings.Settings.navigationBarNote),
                checked = showNavigationBar,
                enabled = true,
                tag = "showNavigationBar",
                onChange = onShowNavigationBarChange
            )
            // Theme is another titleSmall sub-heading inside the system section, offering LIGHT,
            // DARK and SYSTEM.
            Text("Тема", style = MaterialTheme.typography.titleSmall)
            ModeOption(
                text = "Светлая",
                selected = themeMode == ThemeMode.LIGHT,
                enabled = true,
                tag = "themeLight"
            ) { onThemeModeChange(ThemeMode.LIGHT) }
            ModeOption(
                text = "Тёмная",
                selected = themeMode == ThemeMode.DARK,
                enabled = true,
                tag = "themeDark"
            ) { onThemeModeChange(ThemeMode.DARK) }
            ModeOption(
                text = "Как в системе",
                selected = themeMode == ThemeMode.SYSTEM,
                enabled = true,
                tag = "themeSystem"
            ) { onThemeModeChange(ThemeMode.SYSTEM) }

            SectionTitle(stringResource(Strings.Settings.telegramSection))
            // Receives the saved Telegram values and the batch callback; onSave gets enabled,
            // token and chat ids in that order.
            TelegramSettings(
                enabled = communicatorTgEnabled,
                botToken = communicatorTgBotToken,
                chatIds = communicatorTgChatIds,
                onSave = onUpdateCommunicatorTelegramSettings
            )
        }
    }
}

/**
 * Every heading except the first gets 8 dp of space, a divider and another 8 dp above it, which
 * visually separates the sections.
 */
@Composable
private fun SectionTitle(text: String, first: Boolean = false) {
    if (!first) {
        Spacer(Modifier.height(8.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))
    }
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * A size (50–300 dp, in 10 dp steps) or spacing (0–50 dp) slider with its current value.
 */
@Composable
private fun SizeSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    tag: String,
    isSize: Boolean = false,
) {
    // Size sliders use the item size bounds and all others the spacing bounds from
    // CommunicatorGeometry.
    val range = if (isSize) {
        CommunicatorGeometry.ITEM_SIZE_MIN_DP..CommunicatorGeometry.ITEM_SIZE_MAX_DP
    } else {
        CommunicatorGeometry.SPACING_MIN_DP..CommunicatorGeometry.SPACING_MAX_DP
    }
    // The label prints the incoming value truncated to a whole dp, so 127.6 shows as 127dp.
    Text("$label: ${value.toInt()}dp", style = MaterialTheme.typography.bodyMedium)
    // The thumb is clamped into the range, so a stored value outside it still draws at the nearest
    // end. With the 50–300 size range, steps = 24 places 24 stops between the ends, giving 26
    // positions 10 dp apart; spacing sliders use 0 steps.
    Slider(
        value = value.coerceIn(range),
        onValueChange = onValueChange,
        valueRange = range,
        steps = if (isSize) 24 else 0,
        modifier = Modifier.testTag(tag)
    )
}

/**
 * Telegram forwarding: the switch and both fields are drafts until saved; chat ids are typed
 * comma-separated.
 */
@Composable
private fun TelegramSettings(
    enabled: Boolean,
    botToken: String,
    chatIds: List<String>,
    onSave: (Boolean, String, List<String>) -> Unit,
) {
    // Each draft is keyed on its own incoming value. When the caller passes a different saved
    // value, that draft resets to it, while drafts whose inputs did not change keep what the user
    // typed.
    var enabledDraft by remember(enabled) { mutableStateOf(enabled) }
    var tokenDraft by remember(botToken) { mutableStateOf(botToken) }
    // Chat ids are edited as one string joined with ", ", so ["1", "2"] appears as 1, 2.
    var chatIdsDraft by remember(chatIds) { mutableStateOf(chatIds.joinToString(", ")) }
    Text(
        stringResource(Strings.Settings.telegramNote),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Toggling changes only the draft; nothing is reported until Save is pressed.
    SettingSwitch(
        title = stringResource(Strings.Settings.telegramSendCommunicator),
        checked = enabledDraft,
        enabled = true,
        tag = "telegramEnabled",
        onChange = { enabledDraft = it }
    )
    // Typed text stays in the draft and reaches onSave only when Save is tapped.
    OutlinedTextField(
        value = tokenDraft,
        onValueChange = { tokenDraft = it },
        label = { Text(stringResource(Strings.Settings.telegramBotToken)) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("telegramBotToken")
    )
    // A single-line field, so the whole chat id list is edited as one line of comma-separated
    // text.
    OutlinedTextField(
        value = chatIdsDraft,
        onValueChange = { chatIdsDraft = it },
        label = { Text(stringResource(Strings.Settings.telegramChatIds)) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("telegramChatIds")
    )
    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // Save sends all three drafts at once. The chat id text is split at every comma, so 1,2
        // becomes ["1", "2"].
        Button(
            onClick = { onSave(enabledDraft, tokenDraft, chatIdsDraft.split(',')) },
            modifier = Modifier.testTag("telegramSave")
        ) {
            Text(stringResource(Strings.Settings.telegramSave))
        }
    }
}
