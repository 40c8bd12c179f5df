/*
 * Enumerates the kinds of outbox entries: upserts, soft deletes, restores and hard deletes for
 * cards, categories and sets, plus set links, availability, sorting, config, billing usage and
 * history changes.
 */
package com.example.govori.outbox

enum class OutboxType {
    CARD_UPSERT,
    CARD_DELETE,
    CARD_RESTORE,
    CARD_HARD_DELETE,
    CARD_GLOBAL_AVAILABILITY,
    CARD_USAGE,
    CATEGORY_UPSERT,
    CATEGORY_DELETE,
    CATEGORY_RESTORE,
    CATEGORY_HARD_DELETE,
    SET_UPSERT,
    SET_DELETE,
    SET_RESTORE,
    SET_HARD_DELETE,
    SETCARD_LINK,
    SETCARD_UNLINK,
    SETCARD_AVAILABILITY,
    SETCATEGORY_LINK,
    SETCATEGORY_UNLINK,
    SETCATEGORY_UPDATE,
    GROUP_SORT,
    GROUP_SORT_BATCH,
    CONFIG_PATCH,
    CONFIG_ACTIVE_SET,
    BILLING_USAGE_SYNC,
    HISTORY_SYNC,
    HISTORY_DELETE
}
