/*
 * Draws the top app bar shared by screens. The back arrow is always present and calls onBack, and
 * the title defaults to empty. The test tag is added only when one is passed, so bars without a
 * tag get a plain Modifier.
 */
package com.example.govori.ui.composables

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.example.govori.utils.Strings

/**
 * The screens' shared top bar: a title and a back button; backTestTag tags the back button for
 * tests when given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GovoriTopBar(
    title: String = "",
    onBack: () -> Unit,
    backTestTag: String? = null,
) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(
                onClick = onBack,
                modifier = if (backTestTag != null) Modifier.testTag(backTestTag) else Modifier,
            ) {
                // The auto-mirrored arrow flips in right-to-left layouts, and its content
                // description comes from the shared navigation strings so screen readers announce
                // it.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(Strings.Navigation.backDesc),
                )
            }
        },
    )
}
