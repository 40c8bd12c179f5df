/*
 * Builds a pictogram image URL, preferring a server-hosted copy over the public ARASAAC image.
 */
@file:JvmName("ArasaacViewModelKt")

package com.example.govori.ui.viewmodels

import com.example.govori.api.dto.ArasaacPictogram

internal fun resolveArasaacImageUrl(backendBaseUrl: String, pictogram: ArasaacPictogram): String {
    // Joins with one slash, so "h/" and "/a.png" give "h/a.png".
    pictogram.localImageUrl?.takeIf { it.isNotBlank() }?.let { localImageUrl ->
        return "${backendBaseUrl.trimEnd('/')}/${localImageUrl.trimStart('/')}"
    }
    return "https://static.arasaac.org/pictograms/${pictogram.id}/${pictogram.id}_300.png"
}
