/*
 * Keeps three icon composables as top-level values, so app bars can pass the same lambdas as
 * navigation or action icons instead of building new ones on each call.
 */
package com.example.govori.ui.composables

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.govori.utils.Strings

/**
 * The description is read from a string resource during composition, so it follows the current
 * locale.
 */
internal val backNavigationIcon: @Composable () -> Unit = {
    Icon(
        contentDescription = androidx.compose.ui.res.stringResource(
            Strings.Navigation.backDesc
        ), imageVector = Icons.AutoMirrored.Filled.ArrowBack
    )
}

/**
 * This description is a literal string rather than a resource, so it is the same in every locale.
 */
internal val dialogsNavigationIcon: @Composable () -> Unit = {
    Icon(contentDescription = "К диалогам", imageVector = Icons.Filled.Menu)
}

internal val moreMenuIcon: @Composable () -> Unit = {
    Icon(
        contentDescription = androidx.compose.ui.res.stringResource(
            Strings.Navigation.menuDesc
        ), imageVector = Icons.Filled.MoreVert
    )
}
