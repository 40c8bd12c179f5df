/*
 * Defines every screen address as an object of a sealed class whose path is either a fixed address
 * or a template with {name} placeholders. The nested members supply the placeholder names as ARG_
 * constants, along with builders that turn ids or queries into concrete strings. Templates and ARG
 * constants describe what a destination accepts, while the builders produce the strings that
 * callers navigate to, so each placeholder must stay spelled exactly like its ARG constant.
 * Builders return plain strings, not Route objects.
 */
package com.example.govori.navigation

import android.net.Uri

/**
 * All application routes defined as a sealed hierarchy.
 */
@Suppress("Unused")
sealed class Route(val path: String) {
    /**
     * The root address "/" carries no arguments.
     */
    data object Main : Route("/")

    // --- Auth ---
    data object Auth : Route("/auth") {
        /**
         * ROUTE is the template with an optional mode query argument, while path stays the bare
         * "/auth"; register() fills it to give "/auth?mode=register".
         */
        const val ARG_MODE = "mode"
        const val ROUTE = "/auth?mode={mode}"
        const val MODE_REGISTER = "register"
        fun register() = "$path?mode=$MODE_REGISTER"
    }
    data object PatternLock : Route("/pattern-lock")

    // --- Top-level destinations ---
    data object Account : Route("/account")
    data object Settings : Route("/settings")
    data object Feed : Route("/feed")
    data object Communicator : Route("/communicator")
    data object Cards : Route("/cards")

    /**
     * withId builds an edit address, not a variant of "/sets/new": withId(7) returns
     * "/sets/7/edit", which matches SetEdit's template rather than this object's path.
     */
    data object SetForm : Route("/sets/new") {
        fun withId(id: Int): String = "/sets/$id/edit"
    }

    data object Trash : Route("/trash")
    data object Admin : Route("/admin")
    data object Messenger : Route("/messages")

    // --- Settings sub-screens ---
    data object ChangePattern : Route("/change-pattern")
    data object History : Route("/history")
    data object SettingsMessenger : Route("/settings/messenger")
    data object SettingsSpeech : Route("/settings/speech")
    data object SettingsProtection : Route("/settings/protection")
    data object SettingsAppearance : Route("/settings/appearance")
    data object SettingsParticipants : Route("/settings/participants")

    // --- Account sub-screens ---
    data object BillingLedger : Route("/account/billing")
    data object Groups : Route("/account/groups")
    /**
     * The {groupId} placeholder matches ARG_GROUP_ID; withId(3) fills it to give
     * "/account/groups/3".
     */
    data object Group : Route("/account/groups/{groupId}") {
        const val ARG_GROUP_ID = "groupId"
        fun withId(id: Int): String = "/account/groups/$id"
    }

    // --- Feature screens ---
    data object SetView : Route("/sets/{setId}")          { const val ARG_SET_ID = "setId" }
    data object SetCategories : Route("/sets/{setId}/categories") { const val ARG_SET_ID = "setId" }
    /**
     * Unlike SetForm, withId fills this object's own template, so withId(5) gives "/sets/5/view".
     */
    data object SetUse : Route("/sets/{setId}/view") {
        const val ARG_SET_ID = "setId"
        fun withId(id: Int): String = "/sets/$id/view"
    }
    data object SetEdit : Route("/sets/{setId}/edit")  { const val ARG_SET_ID = "setId" }
    data object CardView : Route("/cards/{cardId}")          { const val ARG_CARD_ID = "cardId" }
    data object CardEvents : Route("/cards/{cardId}/events") {
        const val ARG_CARD_ID = "cardId"
        fun withId(id: Int): String = "/cards/$id/events"
    }
    data object CardForm : Route("/cards/new") {
        const val ARG_CATEGORY_ID = "categoryId"
        /**
         * ROUTE adds an optional categoryId query argument to the bare path. create(4) gives
         * "/cards/new?categoryId=4", while create() gives just "/cards/new". withId(9) gives
         * "/cards/9/edit", which is CardEdit's template.
         */
        const val ROUTE = "/cards/new?categoryId={categoryId}"
        fun withId(id: Int): String = "/cards/$id/edit"
        fun create(categoryId: Int? = null): String =
            if (categoryId != null) "$path?categoryId=$categoryId" else path
    }

    data object CardEdit : Route("/cards/{cardId}/edit")   { const val ARG_CARD_ID = "cardId" }
    data object CategoryView : Route("/categories/{categoryId}") {
        const val ARG_CATEGORY_ID = "categoryId"
    }
    /**
     * withId(2) gives "/categories/2/edit", matching CategoryEdit's template, not
     * "/categories/new".
     */
    data object CategoryForm : Route("/categories/new") {
        fun withId(id: Int): String = "/categories/$id/edit"
    }
    data object CategoryEdit : Route("/categories/{categoryId}/edit") {
        const val ARG_CATEGORY_ID = "categoryId"
    }
    /**
     * withId(12) fills the template to give "/messages/12".
     */
    data object Conversation : Route("/messages/{conversationId}") {
        const val ARG_CONVERSATION_ID = "conversationId"
        fun withId(id: Int): String = "/messages/$id"
    }
    /**
     * withArgs(null, r) puts the literal segment "new" where the card id goes, producing
     * "/cards/new/crop?returnRoute=r"; with an id of 8 it produces "/cards/8/crop?returnRoute=r".
     */
    data object Cropper : Route("/cards/{cardId}/crop") {
        const val ARG_CARD_ID = "cardId"
        const val ARG_RETURN_ROUTE = "returnRoute"
        /** Build the full cropper URL: `/cards/{cardId or "new"}/crop?returnRoute={returnRoute}` */
        fun withArgs(cardId: Int?, returnRoute: String) =
            "/cards/${cardId ?: "new"}/crop?$ARG_RETURN_ROUTE=$returnRoute"
    }

    data object AdminManageSet : Route("/admin/sets/{setId}") {
        const val ARG_SET_ID = "setId"
        fun withId(id: Int): String = "/admin/sets/$id"
    }

    // --- Search routes ---
    data object UnsplashSearch : Route("/search/unsplash") {
        /**
         * withQuery escapes the query with Uri.encode so spaces and reserved characters stay
         * inside one argument, turning "red apple" into "/search/unsplash?query=red%20apple". A
         * null query returns the bare path, while an empty string still appends "?query=".
         */
        const val ARG_QUERY = "query"
        fun withQuery(query: String?) =
            if (query != null) "$path?$ARG_QUERY=${Uri.encode(query)}" else path
    }

    data object ArasaacSearch : Route("/search/arasaac") {
        const val ARG_QUERY = "query"
        fun withQuery(query: String?) =
            if (query != null) "$path?$ARG_QUERY=${Uri.encode(query)}" else path
    }

    /**
     * Builds addresses exactly as the two other search routes do, under the same ARG_QUERY name.
     */
    data object YandexSearch : Route("/search/yandex") {
        const val ARG_QUERY = "query"
        fun withQuery(query: String?) =
            if (query != null) "$path?$ARG_QUERY=${Uri.encode(query)}" else path
    }

    // --- Apps ---
    data object Jettons : Route("/apps/jettons")
}
