package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.NavHostController
import androidx.navigation.navArgument
import com.example.govori.data.mappers.toDomainCards
import com.example.govori.messenger.dialoguesListIsStartScreen
import com.example.govori.network.BillingConfigResponse
import com.example.govori.network.UserBillingStatusResponse
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.TtsBillingUiState
import com.example.govori.ui.screens.resolveSetShowDisabledCards
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.scopedToActiveGroup
import com.example.govori.viewmodel.MainViewModel
import com.example.govori.viewmodel.UpdateViewModel

private const val YANDEX_SPEECH_FEATURE_KEY = "yandex_speech_synthesis"

@Composable
fun GovoriNavGraph(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    cardsViewModel: CardsViewModel,
    navigationViewModel: NavigationViewModel,
    cardFormViewModel: CardFormViewModel,
    selectedCardsViewModel: SelectedCardsViewModel,
    settingsViewModel: SettingsViewModel,
    updateViewModel: UpdateViewModel,
    categoryViewModel: CategoryViewModel,
    setViewModel: SetViewModel,
    onTakePhoto: () -> Unit
) {
    // All settings and view-model state is collected here, once, and passed down as plain values.
    // Screens therefore recompose from these values rather than collecting the flows themselves.
    val cardWidthDp by settingsViewModel.cardWidthDp.collectAsStateWithLifecycle()
    val categoryWidthDp by settingsViewModel.categoryWidthDp.collectAsStateWithLifecycle()
    val selectedCards by selectedCardsViewModel.selectedCards.collectAsStateWithLifecycle()
    val selectedCategoryId by navigationViewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val cardClickBehavior by settingsViewModel.cardClickBehavior.collectAsStateWithLifecycle()
    val selectedCardsPosition by settingsViewModel.selectedCardsPosition.collectAsStateWithLifecycle()
    val selectedCardsVisibility by settingsViewModel.selectedCardsVisibility.collectAsStateWithLifecycle()
    // These two view models come from hiltViewModel() here rather than as parameters, so they are
    // scoped to the nav graph's owner and shared by TrashScreen and the communicator's
    // unavailable-id flow.
    val setsViewModel: SetsViewModel = hiltViewModel()
    val categoriesViewModel: CategoriesViewModel = hiltViewModel()
    val activeSet by setsViewModel.activeSet.collectAsStateWithLifecycle()
    val removeCardOnSecondClick by settingsViewModel.removeCardOnSecondClick.collectAsStateWithLifecycle()
    val closeCategoryOnCardSelection by settingsViewModel.closeCategoryOnCardSelection.collectAsStateWithLifecycle()
    val showCategoryNavigationPanel by settingsViewModel.showCategoryNavigationPanel.collectAsStateWithLifecycle()
    val requirePatternForAdmin by settingsViewModel.requirePatternForAdmin.collectAsStateWithLifecycle()
    val themeMode by settingsViewModel.themeMode.collectAsStateWithLifecycle()
    val patternLock by settingsViewModel.patternLock.collectAsStateWithLifecycle()
    val cardSortMethod by settingsViewModel.cardSortMethod.collectAsStateWithLifecycle()
    val showDisabledCards by settingsViewModel.showDisabledCards.collectAsStateWithLifecycle()
    val adminSelectedTab by navigationViewModel.adminSelectedTab.collectAsStateWithLifecycle()
    val showStatusBar by settingsViewModel.showStatusBar.collectAsStateWithLifecycle()
    val showNavigationBar by settingsViewModel.showNavigationBar.collectAsStateWithLifecycle()
    val cardsVoiceProvider by settingsViewModel.cardsVoiceProvider.collectAsStateWithLifecycle()
    val cardsYandexVoice by settingsViewModel.cardsYandexVoice.collectAsStateWithLifecycle()
    val voicePreview by settingsViewModel.voicePreview.collectAsStateWithLifecycle()
    val audioCache by settingsViewModel.audioCache.collectAsStateWithLifecycle()
    val categories by categoryViewModel.categories.collectAsStateWithLifecycle(initialValue = emptyList())
    val sets by setViewModel.sets.collectAsStateWithLifecycle(initialValue = emptyList())
    val allCardConversionItems by mainViewModel.filteredCards.collectAsStateWithLifecycle(initialValue = emptyList())
    // The conversion to domain cards runs only when the filtered list instance changes, not on
    // every recomposition of this large composable.
    val cardConversionItems = remember(allCardConversionItems) {
        allCardConversionItems.toDomainCards()
    }
    val ttsInitialized by mainViewModel.ttsHelper.ttsInitialized.collectAsStateWithLifecycle()
    val availableVoices by mainViewModel.ttsHelper.availableVoices.collectAsStateWithLifecycle()
    val selectedVoiceName by mainViewModel.ttsHelper.selectedVoiceName.collectAsStateWithLifecycle()
    // History and statistics cards are read through scopedToActiveGroup, so they follow the active
    // group. Until the first emission they are empty lists.
    val communicatorHistory by mainViewModel.prefs
        .scopedToActiveGroup(mainViewModel.historyDao::getAllHistory)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val statisticsCards by mainViewModel.prefs
        .scopedToActiveGroup(mainViewModel.cardDao::getAllCards)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // The flow is created once per SetsViewModel instance. Without remember, every recomposition
    // would call observeUnavailableCardIdsForActiveSet again and restart collection.
    val communicatorUnavailableIds by remember(setsViewModel) {
        setsViewModel.observeUnavailableCardIdsForActiveSet()
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    
    // Получаем настройку отображения отключенных карточек для текущего активного набора
    val showDisabledCardsForActiveSet = resolveSetShowDisabledCards(
        setShowDisabledCards = activeSet?.showDisabledCards,
        globalShowDisabledCards = showDisabledCards
    )
    // свайпы на главной берутся из активного набора (по умолчанию включены)
    val activeSetEnableSwipes = activeSet?.enableSwipesOnMain ?: true
    
    val deletedCards by cardsViewModel.deletedCards.collectAsStateWithLifecycle()
    val deletedCategories by categoriesViewModel.deletedCategories.collectAsStateWithLifecycle()
    val deletedSets by setsViewModel.deletedSets.collectAsStateWithLifecycle()
    val backButtonType by settingsViewModel.backButtonType.collectAsStateWithLifecycle()
    val messengerSettings by mainViewModel.messengerSettings.collectAsStateWithLifecycle()
    val isSizeAdjustMode by navigationViewModel.isSizeAdjustMode.collectAsStateWithLifecycle()
    
    // При смене активной группы заново подгружаем настройки мессенджера.
    val activeGroupId by mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()
    // Keyed on activeGroupId, this runs once on first composition and again on every group switch,
    // so the messenger settings always match the active group.
    LaunchedEffect(activeGroupId) {
        mainViewModel.refreshMessengerSettings()
    }

    // Возврат из мессенджера: если список диалогов — стартовый экран, уходим в главное меню;
    // иначе на Messenger.
    val navigateToMainRoute = remember(navController) {
        {
            // Popping up to Main non-inclusively clears everything above Main while keeping Main
            // itself, and launchSingleTop stops a second Main from stacking when it is already on
            // top.
            navController.navigate(Route.Main.path) {
                popUpTo(Route.Main.path) { inclusive = false }
                launchSingleTop = true
            }
        }
    }
    val navigateToMessengerBack = remember(navigateToMainRoute, navController) {
        {
            // messengerSettings is read from the value captured when this lambda is built. The
            // remember keys do not include it, so a mode change after the lambda is created is not
            // seen here unless navController or navigateToMainRoute also change.
            if (dialoguesListIsStartScreen(messengerSettings.mode)) {
                navigateToMainRoute()
            } else {
                // This mirrors navigateToMainRoute but for Messenger. It assumes Messenger is
                // already in the back stack; if it is not, popUpTo finds no match and nothing is
                // popped before the navigation.
                navController.navigate(Route.Messenger.path) {
                    popUpTo(Route.Messenger.path) { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }

    // Коммуникатор — общий контент для нескольких маршрутов.
    val communicatorContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        CommunicatorScreen(
            onNavigateBack = navigateToMessengerBack,
            navController = navController,
            mainViewModel = mainViewModel,
            selectedCardsViewModel = selectedCardsViewModel,
            navigationViewModel = navigationViewModel,
            settingsViewModel = settingsViewModel,
            categoryViewModel = categoryViewModel,
            setViewModel = setViewModel,
            cards = cardConversionItems,
            showDisabledCards = showDisabledCardsForActiveSet,
            enableSwipes = activeSetEnableSwipes,
            categories = categories,
            selectedCards = selectedCards,
            selectedCategoryId = selectedCategoryId,
            cardClickBehavior = cardClickBehavior,
            selectedCardsPosition = selectedCardsPosition,
            selectedCardsVisibility = selectedCardsVisibility,
            removeCardOnSecondClick = removeCardOnSecondClick,
            closeCategoryOnCardSelection = closeCategoryOnCardSelection,
            showCategoryNavigationPanel = showCategoryNavigationPanel,
            backButtonType = backButtonType,
            requirePatternForAdmin = requirePatternForAdmin,
            ttsInitialized = ttsInitialized,
            unavailableCardIds = communicatorUnavailableIds,
            cardWidthDp = cardWidthDp,
            categoryWidthDp = categoryWidthDp
        )
    }

    // Main is the start destination. Both back helpers above pop to a route that is expected to be
    // present in the stack.
    NavHost(
        navController = navController,
        startDestination = Route.Main.path
    ) {
        // Main, Feed and Conversation each receive the same communicatorContent lambda as the
        // standalone Communicator route, so all of them render the communicator with identical
        // state.
        composable(
            route = Route.Main.path
        ) {
            MainScreen(
                mainViewModel = mainViewModel,
                navController = navController,
                communicatorContent = communicatorContent,
                onMessengerBack = navigateToMessengerBack,
                isSizeAdjustMode = isSizeAdjustMode,
                messengerSettings = messengerSettings,
                activeGroupId = activeGroupId,
                requirePatternForAdmin = requirePatternForAdmin,
                communicatorHistory = communicatorHistory,
                statisticsCards = statisticsCards
            )
        }
        
        composable(
            route = Route.Feed.path
        ) {
            FeedScreen(
                mainViewModel = mainViewModel,
                navController = navController,
                communicatorContent = communicatorContent,
                communicatorHistory = communicatorHistory,
                statisticsCards = statisticsCards,
                messengerSettings = messengerSettings,
                requirePatternForAdmin = requirePatternForAdmin
            )
        }

        // Коммуникатор отдельным маршрутом; тот же контент передаётся в MainScreen/FeedScreen.
        composable(
            route = Route.Communicator.path
        ) { backStackEntry ->
            communicatorContent(backStackEntry)
        }

        // Мессенджер
        composable(
            route = Route.Messenger.path
        ) {
            MessengerScreen(
                mainViewModel = mainViewModel,
                navController = navController,
                requirePatternForAdmin = requirePatternForAdmin
            )
        }

        // Сохранённая беседа
        composable(
            route = Route.Conversation.path,
            arguments = listOf(navArgument("conversationId") { type = NavType.IntType })
        ) {
            ConversationScreen(
                mainViewModel = mainViewModel,
                navController = navController,
                communicatorContent = communicatorContent,
                cardConversionItems = cardConversionItems,
                navigationViewModel = navigationViewModel,
                selectedCardsViewModel = selectedCardsViewModel,
                statisticsCards = statisticsCards,
                categories = categories,
                selectedCards = selectedCards
            )
        }
        
        composable(
            route = Route.PatternLock.path
        ) {
            PatternLockScreen(
                navController = navController,
                patternLock = patternLock
            )
        }

        // Служебный экран проверки доменного слоя
        composable(
            route = "/test-domain"
        ) {
            // This route is a literal string, not a Route constant, so it has to be matched
            // exactly by whoever navigates to it.
            TestDomainScreen(navController = navController)
        }

        composable(
            route = Route.Admin.path
        ) {
            AdminScreen(
                mainViewModel = mainViewModel,
                navigationViewModel = navigationViewModel,
                settingsViewModel = settingsViewModel,
                onNavigateBack = navigateToMainRoute,
                navController = navController,
                cardFormViewModel = cardFormViewModel,
                selectedCategoryId = selectedCategoryId,
                onTakePhoto = onTakePhoto,
                updateViewModel = updateViewModel,
                messengerSettings = messengerSettings
            )
        }


        // Просмотр карточки категории (отдельный экран)
        composable(
            route = Route.CategoryView.path,
            arguments = listOf(
                navArgument("categoryId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CategoryViewScreen(navController = navController)
        }

        // Экран добавления новой карточки
        composable(
            route = "/cards/new?categoryId={categoryId}",
            arguments = listOf(
                navArgument("categoryId") { 
                    // -1 is the value NewCardScreen receives when no categoryId query parameter is
                    // given, because an IntType argument cannot be null.
                    type = NavType.IntType
                    defaultValue = -1
                }
            )
        ) { backStackEntry ->
            NewCardScreen(
                navController = navController,
                mainViewModel = mainViewModel,
                cardFormViewModel = cardFormViewModel,
                navigationViewModel = navigationViewModel,
                cardsViewModel = cardsViewModel
            )
        }

        // Экран редактирования карточки
        composable(
            route = Route.CardEdit.path,
            arguments = listOf(
                navArgument("cardId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CardEditScreen(
                navController = navController,
                mainViewModel = mainViewModel,
                cardFormViewModel = cardFormViewModel,
                navigationViewModel = navigationViewModel,
                cardsViewModel = cardsViewModel
            )
        }

        // Просмотр карточки
        composable(
            route = Route.CardView.path,
            arguments = listOf(
                navArgument("cardId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CardViewScreen(
                mainViewModel = mainViewModel,
                setViewModel = setViewModel,
                navController = navController,
                cardFormViewModel = cardFormViewModel,
                cardsViewModel = cardsViewModel,
                sets = sets,
                categories = categories
            )
        }
        
        // Экран событий карточки
        composable(
            route = Route.CardEvents.path,
            arguments = listOf(
                navArgument("cardId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CardEventsScreen(
                mainViewModel = mainViewModel,
                cardsViewModel = cardsViewModel,
                navController = navController
            )
        }
        
        // Страница обрезки фото
        composable(
            route = Route.Cropper.path + "?returnRoute={returnRoute}",
            arguments = listOf(
                navArgument("cardId") { type = NavType.StringType },
                navArgument("returnRoute") { 
                    // An empty returnRoute is what the cropper receives when the caller passes no
                    // returnRoute query parameter.
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            CropperScreen(
                cardFormViewModel = cardFormViewModel,
                navController = navController,
                cardsViewModel = cardsViewModel,
                mainViewModel = mainViewModel
            )
        }
        
        // Экран настроек (настройки-хаб)
        composable(
            route = Route.Settings.path
        ) {
            SettingsScreen(
                mainViewModel = mainViewModel,
                navController = navController
            )
        }
        // Настройки мессенджера
        composable(route = Route.SettingsMessenger.path) {
            SettingsMessengerScreen(mainViewModel = mainViewModel, navController = navController)
        }
        // Настройки участников
        composable(route = Route.SettingsParticipants.path) {
            SettingsParticipantsScreen(mainViewModel = mainViewModel, navController = navController)
        }
        // The protection, speech and appearance settings screens return with popBackStack, unlike
        // the Admin screen, which navigates to Main explicitly.
        composable(
            route = Route.SettingsProtection.path
        ) {
            SettingsProtectionScreen(
                settingsViewModel = settingsViewModel,
                onBack = { navController.popBackStack() },
                requirePatternForAdmin = requirePatternForAdmin
            )
        }
        
        // Настройки речи
        composable(
            route = Route.SettingsSpeech.path
        ) {
            SettingsSpeechScreen(
                mainViewModel = mainViewModel,
                settingsViewModel = settingsViewModel,
                selectedVoiceName = selectedVoiceName,
                onBack = { navController.popBackStack() },
                availableVoices = availableVoices,
                cardsVoiceProvider = cardsVoiceProvider,
                cardsYandexVoice = cardsYandexVoice,
                voicePreview = voicePreview,
                audioCache = audioCache
            )
        }
        
        // Настройки внешнего вида
        composable(
            route = Route.SettingsAppearance.path
        ) {
            SettingsAppearanceScreen(
                settingsViewModel = settingsViewModel,
                navigationViewModel = navigationViewModel,
                onBack = { navController.popBackStack() },
                cardClickBehavior = cardClickBehavior,
                selectedCardsPosition = selectedCardsPosition,
                selectedCardsVisibility = selectedCardsVisibility,
                showDisabledCards = showDisabledCards,
                removeCardOnSecondClick = removeCardOnSecondClick,
                closeCategoryOnCardSelection = closeCategoryOnCardSelection,
                showCategoryNavigationPanel = showCategoryNavigationPanel,
                cardSortMethod = cardSortMethod,
                showStatusBar = showStatusBar,
                showNavigationBar = showNavigationBar,
                themeMode = themeMode
            )
        }
        
        // Экран смены паттерна
        composable(
            route = Route.ChangePattern.path
        ) {
            ChangePatternScreen(
                mainViewModel = mainViewModel,
                navController = navController
            )
        }
        
        // Экран корзины
        composable(
            route = Route.Trash.path
        ) {
            TrashScreen(
                cardsViewModel = cardsViewModel,
                categoriesViewModel = categoriesViewModel,
                setsViewModel = setsViewModel,
                navController = navController,
                deletedCards = deletedCards,
                deletedCategories = deletedCategories,
                deletedSets = deletedSets
            )
        }

        // Экран истории коммуникатора
        composable(
            route = Route.History.path
        ) {
            HistoryScreen(
                mainViewModel = mainViewModel,
                navController = navController,
                communicatorHistory = communicatorHistory,
                statisticsCards = statisticsCards,
                categories = categories,
                sets = sets
            )
        }

        // Учётная запись
        composable(
            route = Route.Account.path
        ) {
            AccountScreen(
                navController = navController,
                mainViewModel = mainViewModel
            )
        }

        composable(
            route = Route.BillingLedger.path
        ) {
            BillingLedgerScreen(
                mainViewModel = mainViewModel,
                navController = navController
            )
        }

        // Экран управления группами
        composable(route = Route.Groups.path) {
            GroupsScreen(
                navController = navController,
                mainViewModel = mainViewModel
            )
        }

        // Экран жетонов
        composable(route = Route.Jettons.path) {
            JettonsScreen(navController = navController)
        }

        // Экран группы
        composable(
            route = Route.Group.path,
            arguments = listOf(
                navArgument("groupId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            GroupScreen(
                mainViewModel = mainViewModel,
                navController = navController
            )
        }

        // Экран входа; режим передаётся необязательным параметром mode
        composable(
            route = "/auth?mode={mode}",
            arguments = listOf(
                navArgument("mode") {
                    // The mode argument is nullable, so AuthScreen sees null when the mode query
                    // parameter is absent, rather than an empty string.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) { backStackEntry ->
            AuthScreen(
                navController = navController,
                mainViewModel = mainViewModel
            )
        }

        // Поиск в галерее Unsplash по слову из {query} в пути
        composable(
            route = "/search/unsplash?query={query}",
            arguments = listOf(
                navArgument("query") {
                    // The query argument defaults to "" when it is omitted, but because it is
                    // nullable it can still be null if null is passed explicitly.
                    type = NavType.StringType
                    defaultValue = ""
                    nullable = true
                }
            )
        ) { backStackEntry ->
            UnsplashSearchQueryScreen(
                cardFormViewModel = cardFormViewModel,
                navController = navController
            )
        }

        // Поиск в галерее Unsplash без слова в пути
        composable(route = Route.UnsplashSearch.path) {
            UnsplashSearchScreen(
                cardFormViewModel = cardFormViewModel,
                navController = navController
            )
        }

        // Поиск в Я.Картинках по слову из {query} в пути
        composable(
            route = "/search/yandex?query={query}",
            arguments = listOf(
                navArgument("query") {
                    type = NavType.StringType
                    defaultValue = ""
                    nullable = true
                }
            )
        ) { backStackEntry ->
            YandexSearchQueryScreen(
                cardFormViewModel = cardFormViewModel,
                navController = navController
            )
        }

        // Поиск в Я.Картинках без слова в пути
        composable(route = Route.YandexSearch.path) {
            YandexSearchScreen(
                cardFormViewModel = cardFormViewModel,
                navController = navController
            )
        }

        // Поиск в галерее ARASAAC по слову из {query} в пути
        composable(
            route = "/search/arasaac?query={query}",
            arguments = listOf(
                navArgument("query") {
                    type = NavType.StringType
                    defaultValue = ""
                    nullable = true
                }
            )
        ) { backStackEntry ->
            ArasaacSearchQueryScreen(
                cardFormViewModel = cardFormViewModel,
                navController = navController
            )
        }

        // Поиск в галерее ARASAAC без слова в пути
        composable(route = Route.ArasaacSearch.path) {
            ArasaacSearchScreen(
                cardFormViewModel = cardFormViewModel,
                navController = navController
            )
        }

        // Добавление категории
        composable(route = Route.CategoryForm.path) {
            CategoryFormScreen(
                categoryViewModel = categoryViewModel,
                navigationViewModel = navigationViewModel,
                navController = navController,
                adminSelectedTab = adminSelectedTab,
                selectedCategoryId = selectedCategoryId
            )
        }
        
        // Редактирование категории
        composable(
            route = Route.CategoryEdit.path,
            arguments = listOf(
                navArgument("categoryId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CategoryEditScreen(
                categoryViewModel = categoryViewModel,
                navigationViewModel = navigationViewModel,
                navController = navController,
                categories = categories
            )
        }
        
        // Добавление набора
        composable(
            route = Route.SetForm.path
        ) {
            SetFormScreen(
                mainViewModel = mainViewModel,
                navController = navController
            )
        }
        
        // Редактирование набора
        composable(
            route = Route.SetEdit.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetEditScreen(
                mainViewModel = mainViewModel,
                navController = navController
            )
        }
        
        // Просмотр набора
        composable(
            route = Route.SetView.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetViewScreen(
                setViewModel = setViewModel,
                categoryViewModel = categoryViewModel,
                navController = navController
            )
        }
        
        // Использование набора
        composable(
            route = Route.SetUse.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetUseScreen(
                navController = navController,
                mainViewModel = mainViewModel,
                selectedCardsViewModel = selectedCardsViewModel,
                navigationViewModel = navigationViewModel,
                settingsViewModel = settingsViewModel,
                categoryViewModel = categoryViewModel
            )
        }
        
        // Редактирование категорий набора
        composable(
            route = Route.SetCategories.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetCategoriesScreen(
                setViewModel = setViewModel,
                categoryViewModel = categoryViewModel,
                navController = navController
            )
        }
        
        // Управление набором
        composable(
            route = Route.AdminManageSet.path,
            arguments = listOf(navArgument("setId") { type = NavType.IntType })
        ) {
            AdminManageSetScreen(
                navigationViewModel = navigationViewModel,
                mainViewModel = mainViewModel,
                settingsViewModel = settingsViewModel,
                navController = navController,
                cardFormViewModel = cardFormViewModel,
                selectedCategoryId = selectedCategoryId,
                onTakePhoto = onTakePhoto,
                updateViewModel = updateViewModel
            )
        }

    }
}

/** Строит состояние биллинга Яндекс-озвучки из конфигурации и статуса пользователя. */
internal fun buildTtsBillingUiState(
    config: BillingConfigResponse,
    status: UserBillingStatusResponse?,
    localTokenBalance: Int? = null
): TtsBillingUiState {
    // Billing entries for Yandex speech are looked up under this one key in both the config map
    // and the user's status map; a missing key in either yields null and falls through to the next
    // source.
    val limitConfig = config.usage_limits[YANDEX_SPEECH_FEATURE_KEY]
    val limitStatus = status?.usage_limits?.get(YANDEX_SPEECH_FEATURE_KEY)
    // Cost resolution order is the user's status first, then the global config, then 1. The final
    // 1 keeps the exhausted check meaningful even when neither source lists the feature, so a zero
    // balance still reads as exhausted.
    val cost = limitStatus?.token_cost ?: limitConfig?.token_cost ?: 1
    // The server balance wins over the locally known balance. When status is null and no local
    // balance is passed, balance stays null and both derived flags below fall back to false unless
    // the status supplies them.
    val balance = status?.token_balance ?: localTokenBalance
    // The warning threshold falls back from the per-feature status to the per-feature config, and
    // finally to the wallet-wide threshold, which is non-null, so this value is always defined.
    val warningThreshold = limitStatus?.warning_threshold
        ?: limitConfig?.warning_threshold
        ?: config.token_wallet.warning_threshold

    // Flags reported by the server take priority over locally computed ones. Locally, "low" means
    // balance <= threshold, while "exhausted" means balance < cost. For example, with cost 2,
    // threshold 5 and balance 3, the state is low but not exhausted; with balance 1 it is both.
    return TtsBillingUiState(
        featureLabel = limitStatus?.title ?: limitConfig?.title ?: "Яндекс-озвучка",
        tokenCost = cost,
        currentBalance = balance,
        isLowBalance = limitStatus?.isLow ?: (balance != null && balance <= warningThreshold),
        isExhausted = limitStatus?.isExhausted ?: (balance != null && balance < cost)
    )
}
