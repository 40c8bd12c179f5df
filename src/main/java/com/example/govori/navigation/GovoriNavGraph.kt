/*
 * Builds the app's whole navigation graph in one composable. It collects every settings and
 * view-model flow it needs into State holders, works out a few values from the active set, and
 * registers one NavHost destination per route. Each destination hands those holders and view
 * models to a route-content function. One communicator instance built here is shared by the Main,
 * Feed, Communicator and Conversation routes, and two remembered lambdas decide where leaving the
 * messenger lands. The file also turns the billing configuration and the user's billing status
 * into the UI state for the Yandex speech feature, preferring per-user values over configured
 * ones.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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

/**
 * The same key is looked up in both the config's usage_limits map and the status's usage_limits
 * map, so both sources describe one feature.
 */
private const val YANDEX_SPEECH_FEATURE_KEY = "yandex_speech_synthesis"

/**
 * Takes the app-wide view models from the caller and creates SetsViewModel and CategoriesViewModel
 * itself. navController must be the controller this NavHost uses, because the back-navigation
 * lambdas below navigate through it. onTakePhoto is only forwarded to the two admin routes.
 */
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
    // All settings and view-model state is collected here, once, and passed down as State holders.
    // The route bodies read them when they draw, rather than collecting the flows themselves.
    val cardWidthDp = settingsViewModel.cardWidthDp.collectAsStateWithLifecycle()
    val categoryWidthDp = settingsViewModel.categoryWidthDp.collectAsStateWithLifecycle()
    val selectedCards = selectedCardsViewModel.selectedCards.collectAsStateWithLifecycle()
    val selectedCategoryId = navigationViewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val cardClickBehavior = settingsViewModel.cardClickBehavior.collectAsStateWithLifecycle()
    val selectedCardsPosition = settingsViewModel.selectedCardsPosition.collectAsStateWithLifecycle()
    val selectedCardsVisibility = settingsViewModel.selectedCardsVisibility.collectAsStateWithLifecycle()
    // These two are obtained with hiltViewModel() at this level rather than passed in. Every use
    // below therefore shares the instances from the ViewModelStoreOwner that is current where
    // GovoriNavGraph is composed: the Trash route, the active set and the unavailable-card ids.
    val setsViewModel: SetsViewModel = hiltViewModel()
    val categoriesViewModel: CategoriesViewModel = hiltViewModel()
    // activeSet can be null when no set is active. The two derived values below then fall back to
    // the global showDisabledCards setting and to swipes enabled.
    val activeSet = setsViewModel.activeSet.collectAsStateWithLifecycle()
    val removeCardOnSecondClick = settingsViewModel.removeCardOnSecondClick.collectAsStateWithLifecycle()
    val closeCategoryOnCardSelection = settingsViewModel.closeCategoryOnCardSelection.collectAsStateWithLifecycle()
    val showCategoryNavigationPanel = settingsViewModel.showCategoryNavigationPanel.collectAsStateWithLifecycle()
    val requirePatternForAdmin = settingsViewModel.requirePatternForAdmin.collectAsStateWithLifecycle()
    val themeMode = settingsViewModel.themeMode.collectAsStateWithLifecycle()
    val patternLock = settingsViewModel.patternLock.collectAsStateWithLifecycle()
    val cardSortMethod = settingsViewModel.cardSortMethod.collectAsStateWithLifecycle()
    val showDisabledCards = settingsViewModel.showDisabledCards.collectAsStateWithLifecycle()
    // adminSelectedTab is read only by the new-category route further down.
    val adminSelectedTab = navigationViewModel.adminSelectedTab.collectAsStateWithLifecycle()
    val showStatusBar = settingsViewModel.showStatusBar.collectAsStateWithLifecycle()
    val showNavigationBar = settingsViewModel.showNavigationBar.collectAsStateWithLifecycle()
    val cardsVoiceProvider = settingsViewModel.cardsVoiceProvider.collectAsStateWithLifecycle()
    val cardsYandexVoice = settingsViewModel.cardsYandexVoice.collectAsStateWithLifecycle()
    val voicePreview = settingsViewModel.voicePreview.collectAsStateWithLifecycle()
    val audioCache = settingsViewModel.audioCache.collectAsStateWithLifecycle()
    // Unlike the settings flows above, these three are collected with an explicit empty-list
    // initial value, so routes see an empty list before the first emission instead of needing a
    // current value from the flow.
    val categories = categoryViewModel.categories.collectAsStateWithLifecycle(initialValue = emptyList())
    val sets = setViewModel.sets.collectAsStateWithLifecycle(initialValue = emptyList())
    val allCardConversionItems = mainViewModel.filteredCards.collectAsStateWithLifecycle(initialValue = emptyList())
    // The conversion to domain cards is keyed on the collected list. It is redone only when a list
    // that is not equal to the previous one arrives, not on every recomposition. The result is
    // captured by the communicator and also passed to the Conversation route.
    val cardConversionItems = remember(allCardConversionItems.value) {
        allCardConversionItems.value.toDomainCards()
    }
    // ttsInitialized goes only to the communicator, while availableVoices and selectedVoiceName go
    // only to the speech settings route.
    val ttsInitialized = mainViewModel.ttsHelper.ttsInitialized.collectAsStateWithLifecycle()
    val availableVoices = mainViewModel.ttsHelper.availableVoices.collectAsStateWithLifecycle()
    val selectedVoiceName = mainViewModel.ttsHelper.selectedVoiceName.collectAsStateWithLifecycle()
    // History and the statistics card list both come from handing a DAO query method reference to
    // scopedToActiveGroup on prefs, not from calling the DAO directly. History feeds the Main,
    // Feed and History routes, and the cards also feed Conversation.
    val communicatorHistory = mainViewModel.prefs
        .scopedToActiveGroup(mainViewModel.historyDao::getAllHistory)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val statisticsCards = mainViewModel.prefs
        .scopedToActiveGroup(mainViewModel.cardDao::getAllCards)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // The flow is created inside remember keyed on the view model, so recomposition keeps
    // collecting the same flow. Calling the observe function inline would give
    // collectAsStateWithLifecycle a new flow each time and restart collection.
    val communicatorUnavailableIds = remember(setsViewModel) {
        setsViewModel.observeUnavailableCardIdsForActiveSet()
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    
    // Получаем настройку отображения отключенных карточек для текущего активного набора
    val showDisabledCardsForActiveSet = resolveSetShowDisabledCards(
        setOverride = activeSet.value?.showDisabledCards,
        fallback = showDisabledCards.value
    )
    // свайпы на главной берутся из активного набора (по умолчанию включены)
    val activeSetEnableSwipes = activeSet.value?.enableSwipesOnMain ?: true
    
    // The three deleted-item lists are read only by the Trash route, together with the view models
    // that own them.
    val deletedCards = cardsViewModel.deletedCards.collectAsStateWithLifecycle()
    val deletedCategories = categoriesViewModel.deletedCategories.collectAsStateWithLifecycle()
    val deletedSets = setsViewModel.deletedSets.collectAsStateWithLifecycle()
    val backButtonType = settingsViewModel.backButtonType.collectAsStateWithLifecycle()
    val messengerSettings = mainViewModel.messengerSettings.collectAsStateWithLifecycle()
    val isSizeAdjustMode = navigationViewModel.isSizeAdjustMode.collectAsStateWithLifecycle()
    
    // При смене активной группы заново подгружаем настройки мессенджера.
    val activeGroupId = mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()
    // Runs on first composition and again each time the group id changes. A change cancels an
    // earlier refresh coroutine that is still running before the new one starts.
    LaunchedEffect(activeGroupId.value) {
        mainViewModel.refreshMessengerSettings()
    }

    // Возврат из мессенджера: если список диалогов — стартовый экран, уходим в главное меню;
    // иначе на Messenger.
    val navigateToMainRoute = remember(navController) {
        {
            // popUpTo Main with inclusive = false removes every entry above Main but keeps Main
            // itself. launchSingleTop prevents a second Main copy from being pushed when Main is
            // already on top.
            navController.navigate(Route.Main.path) {
                popUpTo(Route.Main.path) { inclusive = false }
                launchSingleTop = true
            }
        }
    }
    // The lambda captures the messengerSettings State holder, not its value, which is why that
    // State is not among the remember keys. It is handed both to the communicator, as
    // openDialoguesList, and to the Main route.
    val navigateToMessengerBack = remember(navigateToMainRoute, navController) {
        {
            // messengerSettings is read at click time, so the current mode decides where to go.
            if (dialoguesListIsStartScreen(messengerSettings.value.mode)) {
                navigateToMainRoute()
            } else {
                // Same back-stack handling as the Main case, anchored on the Messenger route:
                // entries above an existing Messenger entry are popped and no duplicate is pushed.
                navController.navigate(Route.Messenger.path) {
                    popUpTo(Route.Messenger.path) { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }

    // Коммуникатор — общий контент для нескольких маршрутов.
    // Its plain values are fixed per instance, so a new one is built when any of them changes; the
    // States are read when it draws.
    val communicatorContent = remember(cardConversionItems, showDisabledCardsForActiveSet, activeSetEnableSwipes) {
        // navigateToMessengerBack, navController and the view models are not remember keys. The
        // instance keeps what it captured at creation until one of the three keyed values changes.
        // Every other parameter named *Delegate is a State holder collected above.
        GovoriNavGraphCommunicator(
            openDialoguesList = navigateToMessengerBack,
            navController = navController,
            mainViewModel = mainViewModel,
            selectedCardsViewModel = selectedCardsViewModel,
            navigationViewModel = navigationViewModel,
            settingsViewModel = settingsViewModel,
            categoryViewModel = categoryViewModel,
            setViewModel = setViewModel,
            cards = cardConversionItems,
            showUnavailableCardsInSet = showDisabledCardsForActiveSet,
            enableSwipesOnMain = activeSetEnableSwipes,
            categoriesDelegate = categories,
            selectedCardsDelegate = selectedCards,
            selectedCategoryIdDelegate = selectedCategoryId,
            cardClickBehaviorDelegate = cardClickBehavior,
            selectedCardsPositionDelegate = selectedCardsPosition,
            selectedCardsDisplayVisibilityDelegate = selectedCardsVisibility,
            removeCardOnSecondClickDelegate = removeCardOnSecondClick,
            closeCategoryOnCardSelectionDelegate = closeCategoryOnCardSelection,
            showCategoryNavigationPanelDelegate = showCategoryNavigationPanel,
            backButtonTypeDelegate = backButtonType,
            requirePatternForAdminDelegate = requirePatternForAdmin,
            ttsInitializedDelegate = ttsInitialized,
            unavailableCardIdsDelegate = communicatorUnavailableIds,
            cardWidthDpDelegate = cardWidthDp,
            categoryWidthDpDelegate = categoryWidthDp
        )
    }
    // Routes receive this plain two-flag composable function instead of the built object. Its
    // first argument is forwarded as dialoguesOpen and its second as isDialoguePanel.
    val communicator: @Composable (Boolean, Boolean) -> Unit = { dialoguesOpen, isDialoguePanel ->
        communicatorContent(dialoguesOpen, isDialoguePanel)
    }

    // Main is the start destination, so it is the first route composed, and it is the route that
    // navigateToMainRoute pops back to.
    NavHost(
        navController = navController,
        startDestination = Route.Main.path
    ) {
        // Main, Feed and Conversation each receive the same communicator instance as the
        // standalone Communicator route, so all of them render the communicator with identical
        // state.
        composable(
            route = Route.Main.path
        ) {
            // Most route helpers here are called with their dependencies and return a function.
            // That function is then invoked with the destination's AnimatedContentScope (this) and
            // its NavBackStackEntry (it). State holders are passed rather than their values, so
            // each helper reads the current values itself.
            MainRouteContent(
                mainViewModel,
                navController,
                communicator,
                navigateToMessengerBack,
                isSizeAdjustMode,
                messengerSettings,
                activeGroupId,
                requirePatternForAdmin,
                communicatorHistory,
                statisticsCards)(this,
                it
            )
        }
        
        // Feed receives the same communicator, history and cards as Main, but not the size-adjust
        // flag, the active group id or the messenger back lambda.
        composable(
            route = Route.Feed.path
        ) {
            FeedRouteContent(
                mainViewModel,
                navController,
                communicator,
                communicatorHistory,
                statisticsCards,
                messengerSettings,
                requirePatternForAdmin)(this,
                it
            )
        }

        // Коммуникатор отдельным маршрутом; тот же контент передаётся в MainScreen/FeedScreen.
        composable(
            route = Route.Communicator.path
        ) { backStackEntry ->
            CommunicatorDestination(communicator)(this, backStackEntry)
        }

        // Мессенджер
        composable(
            route = Route.Messenger.path
        ) {
            // The messenger list gets no communicator; only the main view model, the controller
            // and the admin-pattern setting are passed.
            MessengerListRouteContent(
                mainViewModel,
                navController,
                requirePatternForAdmin)(this,
                it
            )
        }

        // Сохранённая беседа
        composable(
            route = Route.Conversation.path,
            arguments = listOf(navArgument("conversationId") { type = NavType.IntType })
        ) {
            // Unlike the helpers above, this one is called directly with the back-stack entry
            // first. That entry carries the conversationId argument declared above as an Int. The
            // route also gets the converted card list, the categories and the current selection.
            ConversationDestination(
                it,
                mainViewModel,
                navController,
                communicator,
                cardConversionItems,
                navigationViewModel,
                selectedCardsViewModel,
                statisticsCards,
                categories,
                selectedCards
            )
        }
        
        // The pattern lock screen receives only the patternLock State and the controller.
        composable(
            route = Route.PatternLock.path
        ) {
            GovoriNavGraphPatternLockContent(navController, patternLock)(this, it)
        }

        // Служебный экран проверки доменного слоя
        composable(
            route = "/test-domain"
        ) {
            // Registered with a literal path instead of a Route constant, so navigating here needs
            // exactly this string.
            TestDomainModelContent(navController)(this, it)
        }

        composable(
            route = Route.Admin.path
        ) {
            // The only route handed navigateToMainRoute directly, so leaving admin can use the
            // same pop-to-Main stack handling as the messenger back action.
            AdminScreenContent(
                mainViewModel,
                navigationViewModel,
                settingsViewModel,
                navigateToMainRoute,
                navController,
                cardFormViewModel,
                selectedCategoryId,
                onTakePhoto,
                updateViewModel,
                messengerSettings)(this,
                it
            )
        }


        // Просмотр карточки категории (отдельный экран)
        composable(
            route = Route.CategoryView.path,
            arguments = listOf(
                navArgument("categoryId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CategoryDetailRoute(navController)(this, backStackEntry)
        }

        // Экран добавления новой карточки
        composable(
            route = "/cards/new?categoryId={categoryId}",
            arguments = listOf(
                navArgument("categoryId") { 
                    // -1 is the value CardFormCategoryRoute receives when no categoryId query parameter is
                    // given, because an IntType argument cannot be null.
                    type = NavType.IntType
                    defaultValue = -1
                }
            )
        ) { backStackEntry ->
            CardFormCategoryRoute(
                navController,
                mainViewModel,
                cardFormViewModel,
                navigationViewModel,
                cardsViewModel)(this,
                backStackEntry
            )
        }

        // Экран редактирования карточки
        composable(
            route = Route.CardEdit.path,
            arguments = listOf(
                navArgument("cardId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CardFormCardRoute(
                navController,
                mainViewModel,
                cardFormViewModel,
                navigationViewModel,
                cardsViewModel)(this,
                backStackEntry
            )
        }

        // Просмотр карточки
        composable(
            route = Route.CardView.path,
            arguments = listOf(
                navArgument("cardId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CardRouteContent(
                mainViewModel,
                setViewModel,
                navController,
                cardFormViewModel,
                cardsViewModel,
                sets,
                categories)(this,
                backStackEntry
            )
        }
        
        // Экран событий карточки
        composable(
            route = Route.CardEvents.path,
            arguments = listOf(
                navArgument("cardId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CardEventsRouteContent(
                mainViewModel,
                cardsViewModel,
                navController)(this,
                backStackEntry
            )
        }
        
        // Страница обрезки фото
        composable(
            route = Route.Cropper.path + "?returnRoute={returnRoute}",
            arguments = listOf(
                navArgument("cardId") { type = NavType.StringType },
                navArgument("returnRoute") { 
                    // returnRoute is non-nullable with a default, so the cropper always gets a
                    // string for it even when the ?returnRoute= part is left off. cardId above is
                    // declared as a String here, unlike the Int cardId of the edit, view and
                    // events routes.
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            CropperRouteContent(
                cardFormViewModel,
                navController,
                cardsViewModel,
                mainViewModel)(this,
                backStackEntry
            )
        }
        
        // Экран настроек (настройки-хаб)
        composable(
            route = Route.Settings.path
        ) {
            // The settings hub, messenger settings and participants settings routes each take only
            // the main view model and the controller.
            SettingsHubRouteContent(mainViewModel, navController)(this, it)
        }
        // Настройки мессенджера
        composable(route = Route.SettingsMessenger.path) {
            MessengerModeSettingsDestination(mainViewModel, navController)(this, it)
        }
        // Настройки участников
        composable(route = Route.SettingsParticipants.path) {
            ParticipantsSettingsDestination(mainViewModel, navController)(this, it)
        }
        composable(
            route = Route.SettingsProtection.path
        ) {
            // Protection settings read requirePatternForAdmin and change it through
            // settingsViewModel.
            ProtectionSettingsComposable(
                settingsViewModel,
                navController,
                requirePatternForAdmin)(this,
                it
            )
        }
        
        // Настройки речи
        composable(
            route = Route.SettingsSpeech.path
        ) {
            // Mixes the TTS helper's voice states with the settings-backed voice provider, Yandex
            // voice, preview and audio cache States.
            TtsSettingsComposable(
                mainViewModel,
                settingsViewModel,
                selectedVoiceName,
                navController,
                availableVoices,
                cardsVoiceProvider,
                cardsYandexVoice,
                voicePreview,
                audioCache)(this,
                it
            )
        }
        
        // Настройки внешнего вида
        composable(
            route = Route.SettingsAppearance.path
        ) {
            // Several of these holders are the same State objects handed to the communicator:
            // click behavior, selected-card position and visibility, second-click removal,
            // close-on-selection and the category navigation panel.
            CardBehaviorSettingsDestination(
                settingsViewModel,
                navigationViewModel,
                navController,
                cardClickBehavior,
                selectedCardsPosition,
                selectedCardsVisibility,
                showDisabledCards,
                removeCardOnSecondClick,
                closeCategoryOnCardSelection,
                showCategoryNavigationPanel,
                cardSortMethod,
                showStatusBar,
                showNavigationBar,
                themeMode)(this,
                it
            )
        }
        
        // Экран смены паттерна
        composable(
            route = Route.ChangePattern.path
        ) {
            // Changing the pattern goes through mainViewModel, not through the patternLock State
            // used by the PatternLock route.
            ChangePatternDestination(mainViewModel, navController)(this, it)
        }
        
        // Экран корзины
        composable(
            route = Route.Trash.path
        ) {
            // Trash gets the three view models that own the deleted items alongside their
            // deleted-item lists.
            TrashDestination(
                cardsViewModel,
                categoriesViewModel,
                setsViewModel,
                navController,
                deletedCards,
                deletedCategories,
                deletedSets)(this,
                it
            )
        }

        // Экран истории коммуникатора
        composable(
            route = Route.History.path
        ) {
            // History gets the active-group-scoped history and cards plus the categories and sets.
            CommunicatorHistoryDestination(
                mainViewModel,
                navController,
                communicatorHistory,
                statisticsCards,
                categories,
                sets)(this,
                it
            )
        }

        // Учётная запись
        composable(
            route = Route.Account.path
        ) {
            // Account, the billing ledger and groups call their destination directly with the
            // back-stack entry, rather than through the returned-function pattern.
            AccountDestination(it, navController, mainViewModel)
        }

        composable(
            route = Route.BillingLedger.path
        ) {
            BillingLedgerDestination(it, mainViewModel, navController)
        }

        // Экран управления группами
        composable(route = Route.Groups.path) {
            GroupsDestination(it, navController, mainViewModel)
        }

        // Экран жетонов
        composable(route = Route.Jettons.path) {
            // The jettons screen receives only the controller.
            JettonsRouteContent(navController)(this, it)
        }

        // Экран группы
        composable(
            route = Route.Group.path,
            arguments = listOf(
                navArgument("groupId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            GroupDestinationContent(mainViewModel, navController)(this, backStackEntry)
        }

        // Экран входа; режим передаётся необязательным параметром mode
        composable(
            route = "/auth?mode={mode}",
            arguments = listOf(
                navArgument("mode") {
                    // The mode argument is nullable, so AuthDestinationContent sees null when the mode query
                    // parameter is absent, rather than an empty string.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) { backStackEntry ->
            AuthDestinationContent(navController, mainViewModel)(this, backStackEntry)
        }

        // Поиск в галерее Unsplash по слову из {query} в пути
        composable(
            route = "/search/unsplash?query={query}",
            arguments = listOf(
                navArgument("query") {
                    // When the query part is missing, the declared default string is used.
                    // nullable = true also lets the argument hold null, so the route content can
                    // receive either.
                    type = NavType.StringType
                    defaultValue = ""
                    nullable = true
                }
            )
        ) { backStackEntry ->
            UnsplashSearchRouteContent(cardFormViewModel, navController)(this, backStackEntry)
        }

        // Поиск в галерее Unsplash без слова в пути
        composable(route = Route.UnsplashSearch.path) {
            // The bare path is registered as its own destination, so the search screen can open
            // with no query argument at all.
            UnsplashSearchEmptyRouteContent(cardFormViewModel, navController)(this, it)
        }

        // Поиск в Я.Картинках по слову из {query} в пути
        composable(
            route = "/search/yandex?query={query}",
            arguments = listOf(
                navArgument("query") {
                    // Same argument setup as the Unsplash query route.
                    type = NavType.StringType
                    defaultValue = ""
                    nullable = true
                }
            )
        ) { backStackEntry ->
            YandexSearchRouteContent(cardFormViewModel, navController)(this, backStackEntry)
        }

        // Поиск в Я.Картинках без слова в пути
        composable(route = Route.YandexSearch.path) {
            // Bare-path counterpart of the Yandex query route, with no argument.
            YandexSearchEmptyRouteContent(cardFormViewModel, navController)(this, it)
        }

        // Поиск в галерее ARASAAC по слову из {query} в пути
        composable(
            route = "/search/arasaac?query={query}",
            arguments = listOf(
                navArgument("query") {
                    // Same argument setup as the Unsplash query route.
                    type = NavType.StringType
                    defaultValue = ""
                    nullable = true
                }
            )
        ) { backStackEntry ->
            ArasaacSearchRouteContent(cardFormViewModel, navController)(this, backStackEntry)
        }

        // Поиск в галерее ARASAAC без слова в пути
        composable(route = Route.ArasaacSearch.path) {
            // Bare-path counterpart of the ARASAAC query route, with no argument.
            ArasaacSearchDestination(cardFormViewModel, navController)(this, it)
        }

        // Добавление категории
        composable(route = Route.CategoryForm.path) {
            // Creating a category reads the admin tab and the selected category id States.
            CategoryFormNewDestination(
                categoryViewModel,
                navigationViewModel,
                navController,
                adminSelectedTab,
                selectedCategoryId)(this,
                it
            )
        }
        
        // Редактирование категории
        composable(
            route = Route.CategoryEdit.path,
            arguments = listOf(
                navArgument("categoryId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            CategoryFormEditDestination(
                categoryViewModel,
                navigationViewModel,
                navController,
                categories)(this,
                backStackEntry
            )
        }
        
        // Добавление набора
        composable(
            route = Route.SetForm.path
        ) {
            // The new-set and edit-set forms take only the main view model and the controller. The
            // edit route adds an Int setId argument.
            SetFormNewDestination(mainViewModel, navController)(this, it)
        }
        
        // Редактирование набора
        composable(
            route = Route.SetEdit.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetFormEditDestination(mainViewModel, navController)(this, backStackEntry)
        }
        
        // Просмотр набора
        composable(
            route = Route.SetView.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetViewDestination(backStackEntry, setViewModel, categoryViewModel, navController)
        }
        
        // Использование набора
        composable(
            route = Route.SetUse.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetUseDestination(
                backStackEntry,
                navController,
                mainViewModel,
                selectedCardsViewModel,
                navigationViewModel,
                settingsViewModel,
                categoryViewModel
            )
        }
        
        // Редактирование категорий набора
        composable(
            route = Route.SetCategories.path,
            arguments = listOf(
                navArgument("setId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            SetCategoriesDestination(backStackEntry, setViewModel, categoryViewModel, navController)
        }
        
        // Управление набором
        composable(
            route = Route.AdminManageSet.path,
            arguments = listOf(navArgument("setId") { type = NavType.IntType })
        ) {
            // Built with a different helper from the Admin route, one that receives neither
            // navigateToMainRoute nor messengerSettings. This route also declares an Int setId
            // argument.
            GovoriNavGraphAdminContent(
                navigationViewModel,
                mainViewModel,
                settingsViewModel,
                navController,
                cardFormViewModel,
                selectedCategoryId,
                onTakePhoto,
                updateViewModel)(this,
                it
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
    // Either lookup yields null when its map lacks the key; the status lookup is also null when
    // status itself is null.
    val limitConfig = config.usage_limits[YANDEX_SPEECH_FEATURE_KEY]
    val limitStatus = status?.usage_limits?.get(YANDEX_SPEECH_FEATURE_KEY)
    // The per-user value wins, then the configured value, then 1. For example, with no status and
    // a config token_cost of 3, cost is 3.
    val cost = limitStatus?.token_cost ?: limitConfig?.token_cost ?: 1
    // The server balance is preferred and the local balance is the fallback. Both can be missing,
    // leaving balance null.
    val balance = status?.token_balance ?: localTokenBalance
    // The chain ends at the wallet-wide threshold, so a threshold is found even when neither limit
    // entry exists.
    val warningThreshold = limitStatus?.warning_threshold
        ?: limitConfig?.warning_threshold
        ?: config.token_wallet.warning_threshold

    // A status flag wins; otherwise the flag is computed. For example, balance 5 with threshold 5
    // is low, and balance 2 with cost 3 is exhausted. A null balance makes both computed flags
    // false.
    return TtsBillingUiState(
        featureLabel = limitStatus?.title ?: limitConfig?.title ?: "Яндекс-озвучка",
        tokenCost = cost,
        currentBalance = balance,
        isLowBalance = limitStatus?.isLow ?: (balance != null && balance <= warningThreshold),
        isExhausted = limitStatus?.isExhausted ?: (balance != null && balance < cost)
    )
}
