package com.example.govori.ui.screens

/** Ссылки на веб-админку биллинга. */
object BillingWebLinks {
    const val WALLET_SCOPE_GROUP = "group"

    fun tariffs(baseUrl: String): String = "${normalizeBase(baseUrl)}/tariffs"

    fun groupBilling(baseUrl: String, serverGroupId: Int): String =
        "${normalizeBase(baseUrl)}/admin/groups/$serverGroupId/billing"

    fun account(baseUrl: String, userId: Int): String =
        "${normalizeBase(baseUrl)}/admin/users/$userId"

    fun userBilling(baseUrl: String, userId: Int): String? =
        "${normalizeBase(baseUrl)}/admin/users/$userId/billing"

    /**
     * Ссылка на биллинг кошелька: для группы — страница группы (или null без её id),
     * иначе — страница пользователя, а без него — тарифы.
     */
    fun accountBillingUrl(
        baseUrl: String,
        walletScope: String?,
        serverGroupId: Int?,
        userId: Int? = null,
    ): String? = when (walletScope) {
        // Group scope without serverGroupId gives null, with no fallback to tariffs.
        WALLET_SCOPE_GROUP -> serverGroupId?.let { groupBilling(baseUrl, it) }
        else -> userId?.let { userBilling(baseUrl, it) } ?: tariffs(baseUrl)
    }

    private fun normalizeBase(baseUrl: String): String = baseUrl.trim().trimEnd('/')
}
