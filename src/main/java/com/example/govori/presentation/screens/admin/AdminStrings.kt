/*
 * Maps the admin screen's label keys to display text and holds the version name and the two
 * floating button icons. Some labels come from string resources and others are fixed Russian text,
 * so every lookup must run inside composition.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.govori.BuildConfig
import com.example.govori.utils.Strings

/** The installed build's version name, shown in the admin options menu. */
internal val version: String = BuildConfig.VERSION_NAME

/**
 * The admin screen's labels by key. Keys with a resource in utils/Strings.kt read it; the others
 * are the app's Russian wording. An unknown key is shown as itself.
 */
internal object strings {
    /**
     * Only the resource-backed keys need composition. Only "AppVersion" reads args, and it needs
     * at least one, filling %1$s with the first. So get("AppVersion", version) gives "Версия "
     * followed by the version name. Every other key ignores args.
     */
    @Composable
    fun get(key: String, vararg args: Any): String = when (key) {
        "AdminCardsTab" -> stringResource(Strings.Admin.tabsCards)
        "DataSetsTab" -> stringResource(Strings.Admin.tabsSets)
        "AddCard" -> stringResource(Strings.Admin.addCardDesc)
        "AddCategory" -> stringResource(Strings.Admin.addCategoryDesc)
        "HistoryMenu" -> stringResource(Strings.History.menuTitle)
        "CheckForUpdates" -> stringResource(Strings.Admin.checkUpdates)
        "Options" -> "Ещё"
        "Settings" -> "Настройки"
        "AccountMenu" -> "Аккаунт"
        "GroupsMenu" -> "Группы"
        "TrashMenu" -> "Корзина"
        "TestDomainMenu" -> "Тест доменной модели"
        "AppVersion" -> "Версия %1\$s".format(*args)
        else -> key
    }
}

/** Content of the admin screen's take-photo button. */
internal val adminTakePhotoFabContent: @Composable () -> Unit = {
    Icon(Icons.Filled.PhotoCamera, contentDescription = stringResource(Strings.Admin.takePhotoDesc))
}

/** Content of the admin screen's add button. */
internal val adminAddFabContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = stringResource(Strings.Admin.addCardDesc))
}
