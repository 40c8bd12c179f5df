/*
 * Draws a one-line top bar: an optional navigation button on the left and an optional
 * overflow-menu button on the right. The caller picks what appears by passing callbacks or leaving
 * them null, and the bar holds no state of its own.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.govori.R

/**
 * Only one left-hand button is shown. A non-null onBackClick wins, so onMessengerClick is ignored
 * whenever both are given.
 */
@Composable
fun TopAppBarComposable(
    modifier: Modifier = Modifier,
    onAddActionClick: () -> Unit,
    onBackClick: (() -> Unit)? = null,
    showMenu: Boolean = true,
    onMessengerClick: (() -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner Row's weight(1f) takes up all the free width, which pushes the menu button to
        // the far right. With no left button, the outer Arrangement.End keeps the menu
        // right-aligned.
        if (onBackClick != null) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.weight(1f)
            ) {
                IconButton(
                    onClick = { onBackClick() }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Default.ArrowBack,
                        contentDescription = null
                    )
                }
            }
        } else if (onMessengerClick != null) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.weight(1f)
            ) {
                // The test tag lets UI tests find this button, so renaming it breaks those tests.
                IconButton(
                    onClick = { onMessengerClick() },
                    modifier = Modifier.testTag("communicatorToMessengerButton")
                ) {
                    Icon(
                        painterResource(R.drawable.messege_icon_24),
                        contentDescription = "Переход к мессенджеру"
                    )
                }
            }
        }
        // With showMenu false, onAddActionClick is still required but is never called.
        if (showMenu) {
            IconButton(
                onClick = onAddActionClick,
                modifier = Modifier.testTag("communicatorMenuButton")
            ) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "Меню"
                )
            }
        }
    }
}
