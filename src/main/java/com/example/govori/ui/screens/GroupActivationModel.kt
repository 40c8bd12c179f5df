/*
 * Picks one GroupActivationAction from five flags through checks in a fixed order, where the first
 * match wins. A non-local group with no content on the device and no way to download is
 * UNAVAILABLE before activity is checked, so such a group never gets ACTIVATE.
 */
package com.example.govori.ui.screens

fun groupActivationAction(
    isActive: Boolean,
    isLocalGroup: Boolean,
    hasContentOnDevice: Boolean,
    canDownload: Boolean,
    mediaIncomplete: Boolean = false,
): GroupActivationAction {
    if (!isLocalGroup && !hasContentOnDevice && !canDownload) {
        return GroupActivationAction.UNAVAILABLE
    }
    if (!isActive) {
        return GroupActivationAction.ACTIVATE
    }
    if (isLocalGroup) {
        return GroupActivationAction.NONE
    }
    if (!hasContentOnDevice) {
        return GroupActivationAction.DOWNLOAD
    }
    // Incomplete media is fetched again only when downloading is possible.
    return if (mediaIncomplete && canDownload) GroupActivationAction.DOWNLOAD else GroupActivationAction.NONE
}
