/*
 * The admin screen composable and its sets tab. The main composable gathers view model and DAO
 * flows as state and works out which set is being viewed. From those it builds two objects:
 * AdminScreenWrapperActions, which carries callbacks and mutable holders, and AdminScreenState, a
 * snapshot for reading. The Scaffold pieces and the tab contents are given both objects.
 * Screen-local holders such as the search text, the menu flags and the item waiting for delete are
 * changed through the actions. A non-null delete holder shows its confirmation dialog. The sets
 * tab keeps its own copy of the set order so a drag can change it before it is saved.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.govori.data.CategoryEntity
import com.example.govori.data.GroupIds
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.data.SetEntity
import com.example.govori.data.mappers.toDomainCards
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Set
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.composables.DeleteCardConfirmationDialog
import com.example.govori.ui.composables.DeleteCategoryConfirmationDialog
import com.example.govori.ui.composables.DeleteSetConfirmationDialog
import com.example.govori.ui.screens.AdminTab
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.SortOverride
import com.example.govori.utils.Strings
import com.example.govori.utils.scopedToActiveGroup
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.flow.flowOf
import kotlin.jvm.internal.Ref

/**
 * The admin screen: the cards tab (the category tree as on the main board, or a card grid while
 * searching), the sets tab, the options menu and the add buttons, with delete confirmations.
 * Every action goes through [AdminScreenWrapperActions] to the view models and the navigation
 * callbacks.
 *
 * With [initialSetId] it manages that set: set changes (membership, availability, order) apply to
 * it, the sets tab shows its cards and the cards outside it, and back returns through
 * [onBackToSets]. Otherwise set changes apply to the set chosen in the filter, else the active set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreenWrapperRefactored(
    mainViewModel: MainViewModel,
    navigationViewModel: NavigationViewModel,
    settingsViewModel: SettingsViewModel,
    prefs: PrefsManager,
    dialoguesListIsStartScreen: Boolean = false,
    onNavigateToMessenger: () -> Unit = {},
    onNavigateToSettings: () -> Unit,
    onNavigateToAccount: () -> Unit,
    onNavigateToGroups: () -> Unit,
    onNavigateToTrash: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToTestDomain: () -> Unit,
    onNavigateToCardForm: () -> Unit,
    onTakePhoto: () -> Unit,
    onNavigateToCardFormById: (Int) -> Unit,
    onNavigateToCardsById: (Int) -> Unit,
    onNavigateToCategoryForm: () -> Unit,
    onNavigateToCategoryFormById: (Int) -> Unit,
    onNavigateToCategoriesById: (Int) -> Unit,
    onNavigateToSetForm: () -> Unit,
    onNavigateToSetFormById: (Int) -> Unit,
    onNavigateToSetUseById: (Int) -> Unit,
    onNavigateToAdminManageSetById: (Int) -> Unit,
    onCheckUpdates: () -> Unit,
    initialSetId: Int? = null,
    onBackToSets: (() -> Unit)? = null,
    cardsViewModel: CardsViewModel = hiltViewModel(),
    categoriesViewModel: CategoriesViewModel = hiltViewModel(),
    setsViewModel: SetsViewModel = hiltViewModel(),
    categoryViewModel: CategoryViewModel = hiltViewModel(),
    setViewModel: SetViewModel = hiltViewModel(),
) {
    // These flows are gathered only while the lifecycle is at least started, and each update
    // causes a recomposition.
    val selectedTab by navigationViewModel.adminSelectedTab.collectAsStateWithLifecycle()
    val selectedCategoryId by navigationViewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val showAllCards by navigationViewModel.showAllCards.collectAsStateWithLifecycle()
    val cardSortMethod by settingsViewModel.cardSortMethod.collectAsStateWithLifecycle()
    val themeMode by settingsViewModel.themeMode.collectAsStateWithLifecycle()
    val showDisabledCards by settingsViewModel.showDisabledCards.collectAsStateWithLifecycle()
    val busy by cardsViewModel.isLoading.collectAsStateWithLifecycle()
    // Remembered on prefs and mainViewModel, so the cards flow is built once instead of on every
    // recomposition.
    val cardEntities by remember(prefs, mainViewModel) {
        prefs.scopedToActiveGroup(mainViewModel.cardDao::getAllLiveCards)
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    // The mapping to domain cards runs again only when the entity list changes.
    val cards = remember(cardEntities) { cardEntities.toDomainCards() }
    val categories by categoryViewModel.categories.collectAsStateWithLifecycle()
    val allSets by setViewModel.sets.collectAsStateWithLifecycle()
    // sortedBy is stable, so sets with the same sortOrder keep their order from the view model.
    val sets = remember(allSets) { allSets.sortedBy { it.sortOrder } }
    // Kept as State rather than a delegated value, because the actions read .value when they run
    // and so see the latest categories.
    val domainCategories = categoriesViewModel.categories.collectAsStateWithLifecycle()
    val activeSet = setsViewModel.activeSet.collectAsStateWithLifecycle()
    // Always the active set's cards, whatever set is being viewed. The cards tab uses it for the
    // active-set filter.
    val activeSetCardIds by remember(setsViewModel) { setsViewModel.observeCardIdsForActiveSet() }
        .collectAsStateWithLifecycle(initialValue = emptyList())

    // Plain remember: these values survive recomposition but are reset when the composable leaves
    // the composition.
    val searchText = remember { mutableStateOf("") }
    val searchVisible = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showCardsAddMenu = remember { mutableStateOf(false) }
    val fabVisible = remember { mutableStateOf(true) }
    val cardToDelete = remember { mutableStateOf<Card?>(null) }
    val categoryToDelete = remember { mutableStateOf<CategoryEntity?>(null) }
    val setToDelete = remember { mutableStateOf<SetEntity?>(null) }
    // Null means no set is chosen in the filter, and the active set is viewed instead.
    val selectedSetId = remember { mutableStateOf<Int?>(null) }
    val showOnlyActiveSet = remember { mutableStateOf(false) }
    val showOnlyNotInActiveSet = remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the screen leaves the composition.
    val adminActionScope = rememberCoroutineScope()

    val managedSetId = initialSetId
    // The order of precedence is the managed set, then the filter, then the active set. With no
    // managed set, filter 3 and active set 9, the viewed set is 3. If all three are missing, it is
    // null and both link lists below are empty.
    val viewedSetId = managedSetId ?: selectedSetId.value ?: activeSet.value?.id
    // The flow is rebuilt only when viewedSetId changes, and it starts from an empty list until
    // the first rows arrive.
    val viewedSetCardRefs by remember(viewedSetId) {
        viewedSetId?.let { mainViewModel.setDao.observeSetCardCrossRefs(it) } ?: flowOf(emptyList())
    }.collectAsStateWithLifecycle(initialValue = emptyList<SetCardCrossRef>())
    val viewedSetCategoryRefs by remember(viewedSetId) {
        viewedSetId?.let { mainViewModel.setDao.observeSetCategoryCrossRefs(it) } ?: flowOf(emptyList())
    }.collectAsStateWithLifecycle(initialValue = emptyList<SetCategoryCrossRef>())
    val viewedSetCardIds = viewedSetCardRefs.map { it.cardId }
    // Cards that are linked to the viewed set but marked unavailable in it.
    val unavailableCardIds = viewedSetCardRefs.filter { it.unavailableInSet }.map { it.cardId }
    // The active set's own setting wins. The global setting applies only when there is no active
    // set.
    val showUnavailableCardsInActiveSet = activeSet.value?.showDisabledCards ?: showDisabledCards

    // Rebuilt on every recomposition, so the actions always hold the current lists and view ids.
    // Back goes to onBackToSets when it is given, otherwise to the messenger. Set changes are
    // flagged to be queued without a remote call when the active group is not server-backed.
    val actions = AdminScreenWrapperActions(
        onNavigateBack = onBackToSets ?: onNavigateToMessenger,
        onNavigateToSettings = onNavigateToSettings,
        onNavigateToAccount = onNavigateToAccount,
        onNavigateToGroups = onNavigateToGroups,
        onNavigateToTrash = onNavigateToTrash,
        onNavigateToHistory = onNavigateToHistory,
        onNavigateToTestDomain = onNavigateToTestDomain,
        navigationViewModel = navigationViewModel,
        searchText = searchText,
        onAddCardClick = onNavigateToCardForm,
        onTakePhotoClick = onTakePhoto,
        onEditCard = onNavigateToCardFormById,
        onViewCard = onNavigateToCardsById,
        cards = cards,
        cardToDelete = cardToDelete,
        viewedSetId = viewedSetId,
        viewedSetCardRefs = viewedSetCardRefs,
        adminActionScope = adminActionScope,
        cardsViewModel = cardsViewModel,
        mainViewModel = mainViewModel,
        setsViewModel = setsViewModel,
        managedSetId = managedSetId,
        activeSet = activeSet,
        onAddCategoryClick = onNavigateToCategoryForm,
        onEditCategory = onNavigateToCategoryFormById,
        onViewCategory = onNavigateToCategoriesById,
        categoryToDelete = categoryToDelete,
        viewedSetCategoryRefs = viewedSetCategoryRefs,
        categoriesViewModel = categoriesViewModel,
        domainCategories = domainCategories,
        categories = categories,
        unavailableCardIdsValue = unavailableCardIds,
        viewedSetCardIds = viewedSetCardIds,
        queueSetChangesWithoutRemote = !GroupIds.isServerBacked(prefs.activeGroupId),
        onAddSetClick = onNavigateToSetForm,
        onEditSet = onNavigateToSetFormById,
        onViewSet = onNavigateToSetUseById,
        onManageSet = onNavigateToAdminManageSetById,
        sets = sets,
        setToDelete = setToDelete,
        settingsViewModel = settingsViewModel,
        onCheckForUpdates = onCheckUpdates,
        showMenu = showMenu,
        selectedSetId = selectedSetId,
        showOnlyActiveSet = showOnlyActiveSet,
        showOnlyNotInActiveSet = showOnlyNotInActiveSet,
    )
    // A read-only snapshot of this composition. searchText and searchQuery carry the same value.
    val state = AdminScreenState(
        cards = cards,
        categories = categories,
        sets = sets,
        selectedTab = selectedTab,
        cardSortMethod = cardSortMethod,
        themeMode = themeMode,
        searchText = searchText.value,
        searchQuery = searchText.value,
        isBusy = busy,
        cardToDelete = cardToDelete.value,
        categoryToDelete = categoryToDelete.value,
        setToDelete = setToDelete.value,
        activeSet = activeSet.value,
        showMenuVisible = showMenu.value,
        unavailableCardIds = unavailableCardIds,
        showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
        selectedCategoryId = selectedCategoryId,
        selectedSetId = selectedSetId.value,
        showOnlyActiveSet = showOnlyActiveSet.value,
        showOnlyNotInActiveSet = showOnlyNotInActiveSet.value,
        activeSetCardIds = activeSetCardIds,
        selectedSetCardIds = viewedSetCardIds,
        selectedSetCategoryIds = viewedSetCategoryRefs.map { it.categoryId },
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchVisible.value && selectedTab == AdminTab.CARDS) {
                        // The search field replaces the title only on the cards tab, and only
                        // while search is toggled on.
                        TextField(
                            value = searchText.value,
                            onValueChange = actions::onSearchQueryChanged,
                            placeholder = { Text(stringResource(Strings.Admin.searchHint)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("adminSearchField"),
                        )
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows the managed set's name. It falls back to the screen title when
                            // no set is managed or the set is not loaded yet.
                            Text(
                                sets.firstOrNull { it.id == managedSetId }?.name ?: stringResource(Strings.Admin.title),
                                modifier = Modifier.testTag("adminTitle"),
                            )
                            Spacer(Modifier.width(8.dp))
                            AdminBusyIndicator(state)()
                        }
                    }
                },
                navigationIcon = {
                    if (onBackToSets != null) {
                        // This button shows only when onBackToSets is given, and the actions' back
                        // then leads there.
                        IconButton(onClick = actions::onNavigateBack, modifier = Modifier.testTag("adminBackToSetsButton")) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Strings.Navigation.backDesc))
                        }
                    } else {
                        AdminToCommunicatorButton(actions, dialoguesListIsStartScreen)()
                    }
                },
                actions = {
                    if (managedSetId != null) {
                        // Shows only while one set is being managed, and opens that set for use.
                        IconButton(onClick = { actions.onViewSet(managedSetId) }, modifier = Modifier.testTag("adminUseSetButton")) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = "Открыть набор")
                        }
                    }
                    AdminSearchToggle(state, actions, searchVisible)(this)
                },
            )
        },
        bottomBar = { NavigationBar { AdminNavigationBarContent(state, actions) } },
        floatingActionButton = {
            AnimatedVisibility(visible = fabVisible.value) {
                // The add button slides out while the list scrolls down and comes back when it
                // scrolls up.
                AdminScreenRefactoredAnimatedContent(state, actions, showCardsAddMenu)(this)
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Both tabs report the scroll direction through this one callback.
            val onScrollStateChanged: (Boolean) -> Unit = { scrollingDown -> fabVisible.value = !scrollingDown }
            // While a set is managed, the sets tab shows the cards tree for that set rather than
            // the list of sets.
            if (selectedTab == AdminTab.SETS && managedSetId == null) {
                AdminSetsTab(sets, activeSet.value, actions, onScrollStateChanged)
            } else {
                // Set membership limits the tree only for a managed or filtered set. If the active
                // set is viewed only as a fallback, this list is empty.
                val setCardIdsInView = if (managedSetId != null || selectedSetId.value != null) viewedSetCardIds else emptyList()
                // On the sets tab this branch is reached only while a set is managed, so the
                // managed set id is passed. On the cards tab the filter's choice is passed.
                AdminCardsTabLikeMain(
                    cards = cards,
                    actions = actions,
                    cardSortMethod = cardSortMethod,
                    searchQuery = searchText.value,
                    showAllCards = showAllCards,
                    categories = categories,
                    sets = sets,
                    activeSet = activeSet.value,
                    selectedCategoryId = selectedCategoryId,
                    selectedSetId = if (selectedTab == AdminTab.SETS) managedSetId else selectedSetId.value,
                    isSetFilterActive = showOnlyActiveSet.value,
                    isNotInSetFilter = showOnlyNotInActiveSet.value,
                    setCardIds = activeSetCardIds,
                    categoryCardIds = setCardIdsInView,
                    categoryIds = viewedSetCategoryRefs.map { it.categoryId },
                    unavailableCardIds = unavailableCardIds,
                    sortOverrides = viewedSetCardRefs.associate {
                        // The link's order, boost and usage count replace the card's own values
                        // inside the viewed set. Cards without a link keep their global values.
                        it.cardId to SortOverride(sortOrder = it.sortOrder, boost = it.boost, usageCount = it.usageCount)
                    },
                    categorySortOverrides = viewedSetCategoryRefs.associate {
                        it.categoryId to SortOverride(sortOrder = it.sortOrder, boost = it.boost)
                    },
                    prefsManager = prefs,
                    onScrollStateChanged = onScrollStateChanged,
                )
            }
        }
    }

    // The dialog shows while the holder is non-null. Both confirm and cancel go through the
    // actions.
    cardToDelete.value?.let { card ->
        DeleteCardConfirmationDialog(card.name, onConfirm = actions::onConfirmDeleteCard, onDismiss = actions::onCancelDeletion)
    }
    categoryToDelete.value?.let { category ->
        DeleteCategoryConfirmationDialog(category.name, onConfirm = actions::onConfirmDeleteCategory, onDismiss = actions::onCancelDeletion)
    }
    setToDelete.value?.let { set ->
        DeleteSetConfirmationDialog(set.name, onConfirm = actions::onConfirmDeleteSet, onDismiss = actions::onCancelDeletion)
    }
}

/**
 * The sets tab: the sets in their order, each with its active star, edit and delete; the menu
 * switches the move mode, in which a set is dragged by its handle (or moved by the accessibility
 * actions) and the new order saved.
 */
@Composable
private fun AdminSetsTab(
    sets: List<SetEntity>,
    activeSet: Set?,
    actions: AdminScreenActions,
    onScrollStateChanged: (Boolean) -> Unit,
) {
    // Initialised from sets only once. After that, the LaunchedEffect below keeps it updated, and
    // drags change it directly.
    val displayedSets = remember { mutableStateOf(sets) }
    val isDragging = remember { mutableStateOf(false) }
    val sortMode = remember { mutableStateOf(false) }
    val sortMenuExpanded = remember { mutableStateOf(false) }
    // The stored order replaces the shown one, except in the middle of a drag.
    LaunchedEffect(sets) { if (!isDragging.value) displayedSets.value = sets }
    val listState = rememberLazyListState()
    // snapshotFlow emits only when the index and offset pair changes. The collector is given two
    // mutable ints for its own tracking, along with the callback that hides or shows the add
    // button.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(ScrollStateCollector(Ref.IntRef(), Ref.IntRef(), onScrollStateChanged))
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(Strings.Admin.tabsSets),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Box {
                // Opens the menu that switches move mode on and off.
                IconButton(onClick = { sortMenuExpanded.value = true }, modifier = Modifier.testTag("setsSortMenuButton")) {
                    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(Strings.Admin.openMenuDesc))
                }
                DropdownMenu(expanded = sortMenuExpanded.value, onDismissRequest = { sortMenuExpanded.value = false }) {
                    SetsSortDropdownContent(sortMenuExpanded, sortMode)(this)
                }
            }
        }
        // The instruction shows only in move mode.
        if (sortMode.value) {
            Text(
                stringResource(Strings.Admin.reorderInstruction),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Read once, so the count, the keys and the item content all come from the same list
        // during this composition.
        val shownSets = displayedSets.value
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().testTag("adminSetsList")) {
            // Rows are keyed by set id, so a row keeps its state when the sets are reordered. The
            // content type comes from the same list.
            items(
                count = shownSets.size,
                key = SetsItemsKey({ (it as SetEntity).id }, shownSets),
                contentType = SetsItemsContentType(SetsItemsNullDefault, shownSets),
            ) { index ->
                SetsTabItemContent(shownSets, displayedSets, actions, activeSet, sortMode, isDragging)(this, index)
            }
        }
    }
}
