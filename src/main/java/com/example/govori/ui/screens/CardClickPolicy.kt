/*
 * Maps set settings and event links to a card click action; the set override picks a behavior,
 * then resolvePrimaryCardAction lets the event link outrank it.
 */
package com.example.govori.ui.screens

/** Действие по нажатию на карточку с учётом её event-ссылки. */
fun resolvePrimaryCardAction(behavior: CardClickBehavior, eventLink: String?): PrimaryCardAction {
    val ev = eventLink?.trim().orEmpty()
    // Order matters: "play_immediately" wins over a jettons link, and both win over the behavior.
    return when {
        ev == "play_immediately" -> PrimaryCardAction.PLAY_IMMEDIATELY
        eventLinkOpensJettons(ev) -> PrimaryCardAction.PLAY_AND_OPEN_JETTONS
        behavior == CardClickBehavior.ADD_TO_SELECTED -> PrimaryCardAction.ADD_TO_SELECTED
        else -> PrimaryCardAction.PLAY_AUDIO
    }
}

fun resolveSetCardClickBehavior(setOverride: String?, fallback: CardClickBehavior): CardClickBehavior {
    // Case and outer spaces are ignored, so " Play " gives PLAY_AUDIO; null or unknown keeps
    // fallback.
    return when (setOverride?.trim()?.lowercase()) {
        "phrase", "add_to_selected", "selected" -> CardClickBehavior.ADD_TO_SELECTED
        "play", "play_audio" -> CardClickBehavior.PLAY_AUDIO
        else -> fallback
    }
}

fun resolveSetShowDisabledCards(setOverride: Boolean?, fallback: Boolean): Boolean =
    setOverride ?: fallback

private fun eventLinkOpensJettons(eventLink: String?): Boolean {
    // The query is dropped first, so "a/jettons?x=1" matches but "jettons2" does not.
    val path = eventLink?.trim()?.substringBefore('?').orEmpty()
    return path == "jettons" || path.endsWith("/jettons")
}
