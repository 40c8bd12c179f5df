/*
 * Draws the admin screen's floating action buttons in a right-aligned column with 16 dp gaps. The
 * photo button appears only on the cards tab. The add button's click depends on the selected tab.
 * On cards it opens a dropdown through the shared showCardsAddMenu flag; on the other tabs it
 * calls that tab's add action.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.ui.screens.AdminTab

/**
 * The caller holds showCardsAddMenu, and this class also passes it to AddCardMenuContent, so this
 * class and the menu content read and write one shared flag.
 */
internal class AdminScreenRefactoredAnimatedContent(
    private val state: AdminScreenState,
    private val actions: AdminScreenActions,
    private val showCardsAddMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.End
        ) {
            if (state.selectedTab == AdminTab.CARDS) {
                FloatingActionButton(
                    onClick = { actions.onTakePhotoClick() },
                    containerColor = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier
                        .alpha(0.9f),
                    content = adminTakePhotoFabContent
                )
            }
            Box {
                FloatingActionButton(
                    onClick = {
                        when (state.selectedTab) {
                            // On the cards tab the click only raises the flag that opens the
                            // dropdown below, and no action is called directly.
                            AdminTab.CARDS -> showCardsAddMenu.value = true
                            AdminTab.SETS -> actions.onAddSetClick()
                            AdminTab.CATEGORIES -> actions.onAddCategoryClick()
                        }
                    },
                    modifier = Modifier
                        .alpha(0.9f)
                        .testTag("addCardButton"),
                    content = adminAddFabContent
                )
                // The menu shows only while the flag is set and the cards tab is selected. On
                // other tabs it stays hidden even if the flag is still true, and dismissing the
                // menu clears the flag.
                DropdownMenu(
                    expanded = showCardsAddMenu.value && state.selectedTab == AdminTab.CARDS,
                    onDismissRequest = { showCardsAddMenu.value = false },
                    content = { AddCardMenuContent(actions, showCardsAddMenu) }
                )
            }
        }
    }
}
