/*
 * Provides three image pickers, ARASAAC, Unsplash and Yandex, which share one private layout. Each
 * screen collects its view model's flows, maps the provider's results to ImageSearchItem tiles,
 * decides whether more results may exist, and fills a notices slot. The layout draws the query
 * row, the notices, the result grid and a trailing loading or "more" cell. Picking a tile passes
 * its full image URL, not the thumbnail, to onImageSelected. Each screen searches a non-blank
 * initialQuery as soon as it is first composed.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.viewmodels.ArasaacViewModel
import com.example.govori.ui.viewmodels.UnsplashViewModel
import com.example.govori.ui.viewmodels.YandexSearchViewModel
import com.example.govori.utils.Strings

/** One result tile: what the grid shows, and the URL handed back when it is picked. */
private data class ImageSearchItem(val thumbUrl: String, val imageUrl: String, val description: String?)

/** ARASAAC pictograms (free): earlier keywords to pick from, paged results of 12. */
@Composable
fun ArasaacSearchScreen(
    onImageSelected: (String) -> Unit,
    onBack: () -> Unit,
    initialQuery: String,
    viewModel: ArasaacViewModel = viewModel(),
) {
    /**
     * collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
     */
    val pictograms by viewModel.pictograms.collectAsStateWithLifecycle()
    val keywords by viewModel.keywords.collectAsStateWithLifecycle()
    val keywordsVisible by viewModel.isKeywordListVisible.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val hasNextPage by viewModel.hasNextPage.collectAsStateWithLifecycle()
    /**
     * rememberSaveable keeps the typed text across recreation; initialQuery seeds it only when no
     * saved value exists.
     */
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    /**
     * Keyed on initialQuery, the search runs on entry and again only if a different initial query
     * arrives; a blank one triggers nothing. Later typing does not search until the user submits.
     */
    LaunchedEffect(initialQuery) { if (initialQuery.isNotBlank()) viewModel.searchPictograms(initialQuery) }
    /**
     * The query is trimmed before searching, so "  кот " searches "кот".
     */
    ImageSearchLayout(
        title = stringResource(Strings.Search.arasaacTitle),
        hint = stringResource(Strings.Search.hintArasaac),
        tagPrefix = "arasaac",
        query = query,
        onQueryChange = { query = it },
        onSearch = { viewModel.searchPictograms(query.trim()) },
        onBack = onBack,
        isLoading = isLoading,
        items = pictograms.map { p ->
            val url = viewModel.imageUrl(p)
            // A pictogram uses one URL for both the tile and the pick. Its first keyword, if any,
            // becomes the content description.
            ImageSearchItem(url, url, p.keywords.firstOrNull()?.keyword)
        },
        canLoadMore = hasNextPage,
        onLoadMore = viewModel::loadNextPage,
        onImageSelected = onImageSelected,
    ) {
        // The error line sits above the keyword chips, inside the notices slot.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        // Chips need both the view model's visibility flag and a non-empty list.
        if (keywordsVisible && keywords.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip both fills the field and searches at once, so the field always shows the
                // term that was searched.
                keywords.forEach { keyword ->
                    AssistChip(
                        onClick = {
                            query = keyword
                            viewModel.searchPictograms(keyword)
                        },
                        label = { Text(keyword) }
                    )
                }
            }
        }
    }
}

/** Unsplash photos, paid with tokens: the billing notice shows the cost and blocks when exhausted. */
@Composable
fun UnsplashSearchScreen(
    onImageSelected: (String) -> Unit,
    onBack: () -> Unit,
    initialQuery: String,
    viewModel: UnsplashViewModel = hiltViewModel(),
) {
    val photos by viewModel.photos.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val currentPage by viewModel.currentPage.collectAsStateWithLifecycle()
    val totalPages by viewModel.totalPages.collectAsStateWithLifecycle()
    val billingState by viewModel.billingState.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    LaunchedEffect(initialQuery) { if (initialQuery.isNotBlank()) viewModel.searchPhotos(initialQuery) }
    // More pages are offered only when photos exist and currentPage is below totalPages, e.g. page
    // 3 of 3 hides the button.
    ImageSearchLayout(
        title = stringResource(Strings.Search.unsplashTitle),
        hint = stringResource(Strings.Search.general),
        tagPrefix = "unsplash",
        query = query,
        onQueryChange = { query = it },
        onSearch = { viewModel.searchPhotos(query.trim()) },
        onBack = onBack,
        isLoading = isLoading,
        items = photos.mapNotNull { photo ->
            val image = photo.urls.regular ?: photo.urls.full ?: photo.urls.small ?: return@mapNotNull null
            // Photos with none of regular, full or small are dropped. The picked URL prefers
            // regular, then full, then small. The tile prefers small, then thumb, then the picked
            // URL. Example: a photo with only full and thumb gets the thumb as its tile and full
            // as its pick.
            ImageSearchItem(photo.urls.small ?: photo.urls.thumb ?: image, image, photo.altDescription)
        },
        canLoadMore = photos.isNotEmpty() && currentPage < totalPages,
        onLoadMore = viewModel::loadNextPage,
        onImageSelected = onImageSelected,
    ) {
        // The billing warning fills the notices slot, showing the token state alongside the view
        // model's error message.
        ImageSearchBillingWarning(billingState = billingState, error = errorMessage)
    }
}

/** Yandex Images, paid with tokens like Unsplash; each further page is another search. */
@Composable
fun YandexSearchScreen(
    onImageSelected: (String) -> Unit,
    onBack: () -> Unit,
    initialQuery: String,
    viewModel: YandexSearchViewModel = hiltViewModel(),
) {
    val photos by viewModel.photos.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val billingState by viewModel.billingState.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    LaunchedEffect(initialQuery) { if (initialQuery.isNotBlank()) viewModel.searchPhotos(initialQuery) }
    // Yandex has no page total here, so "more" is offered whenever any photos are listed. Tiles
    // use the HTTPS thumbnail, picks use imageUrl unchanged, and there is no description.
    ImageSearchLayout(
        title = stringResource(Strings.Search.yandexTitle),
        hint = stringResource(Strings.Search.general),
        tagPrefix = "yandex",
        query = query,
        onQueryChange = { query = it },
        onSearch = { viewModel.searchPhotos(query.trim()) },
        onBack = onBack,
        isLoading = isLoading,
        items = photos.map { ImageSearchItem(it.getHttpsThumbUrl(), it.imageUrl, null) },
        canLoadMore = photos.isNotEmpty(),
        onLoadMore = viewModel::loadMorePhotos,
        onImageSelected = onImageSelected,
    ) {
        ImageSearchBillingWarning(billingState = billingState, error = errorMessage)
    }
}

/** The three searches' shared layout: query row, provider notices, result grid, "more" button. */
@Composable
private fun ImageSearchLayout(
    title: String,
    hint: String,
    tagPrefix: String,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onBack: () -> Unit,
    isLoading: Boolean,
    items: List<ImageSearchItem>,
    canLoadMore: Boolean,
    onLoadMore: () -> Unit,
    onImageSelected: (String) -> Unit,
    notices: @Composable () -> Unit,
) {
    // Tags are built from tagPrefix, e.g. "unsplashSearchBackButton", so each provider's screen
    // can be told apart in tests.
    Scaffold(
        topBar = { GovoriTopBar(title = title, onBack = onBack, backTestTag = "${tagPrefix}SearchBackButton") }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The keyboard Search action checks for a blank query itself, because unlike the
                // button it cannot be disabled. It does not check isLoading.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    placeholder = { Text(hint) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { if (query.isNotBlank()) onSearch() }),
                    modifier = Modifier.weight(1f).testTag("${tagPrefix}SearchField")
                )
                // The button is disabled for a blank query and while a load is running.
                Button(
                    onClick = onSearch,
                    enabled = query.isNotBlank() && !isLoading,
                    modifier = Modifier.testTag("${tagPrefix}SearchButton")
                ) { Text(stringResource(Strings.Search.button)) }
            }
            // The notices sit outside the grid, so they stay fixed while the results scroll.
            notices()
            // The grid fits as many columns as allow 104dp each. Example: 360dp minus 32dp of
            // padding leaves 328dp, and (328 + 8) / (104 + 8) gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 104.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tiles are square and cropped. Each tag carries the tile's index, e.g.
                // "yandexResult_0".
                itemsIndexed(items) { index, item ->
                    AsyncImage(
                        model = item.thumbUrl,
                        contentDescription = item.description,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(MaterialTheme.shapes.small)
                            .clickable { onImageSelected(item.imageUrl) }
                            .testTag("${tagPrefix}Result_$index")
                    )
                }
                // The trailing cell spans the full row. Loading takes precedence over the "more"
                // button, and when neither applies the cell stays empty.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        when {
                            isLoading -> CircularProgressIndicator()
                            canLoadMore -> OutlinedButton(
                                onClick = onLoadMore,
                                modifier = Modifier.testTag("${tagPrefix}LoadMoreButton")
                            ) { Text("Загрузить ещё") }
                        }
                    }
                }
            }
        }
    }
}
