/*
 * Turns a group's account, plan and token state into the texts and single action of a plan panel.
 * The action is chosen first; the detail line, button title and hint then depend on it.
 */
package com.example.govori.ui.screens

import com.example.govori.utils.BillingEventFormat

fun buildGroupPlanPanel(
    isLocalGroup: Boolean,
    hasRegisteredAccount: Boolean,
    planTitleOrNull: String? = null,
    isPlanActive: Boolean = false,
    planUntilRaw: String? = null,
    tokenBalanceOrNull: Int? = null,
    isLoading: Boolean = false
): GroupPlanPanel {
    // When this is null, the detail falls through to the branches without a date.
    val planUntil = BillingEventFormat.formatDayOrNull(planUntilRaw)
    // Order matters: with no registered account the action is REGISTER, even for a local group
    // with an active plan.
    val action = when {
        !hasRegisteredAccount -> GroupPlanAction.REGISTER
        isLocalGroup && isPlanActive -> GroupPlanAction.MIGRATE
        isLocalGroup -> GroupPlanAction.BUY_PLAN
        else -> GroupPlanAction.MANAGE
    }

    val planTitle = when {
        isPlanActive && !planTitleOrNull.isNullOrBlank() -> "Тариф: $planTitleOrNull"
        // An active plan whose title is blank also skips the first branch.
        tokenBalanceOrNull == null && isLoading -> "Проверяем тариф…"
        else -> "Тариф не подключён"
    }

    val planDetail = when {
        // MIGRATE comes before the date branches, so a local group with an active plan never shows
        // its end day.
        action == GroupPlanAction.MIGRATE ->
            "Содержимое пока на устройстве. Перенесите группу на сервер — включится синхронизация и резервная копия."
        isPlanActive && planUntil != null -> "Действует до $planUntil"
        isPlanActive -> "Действует бессрочно"
        !isPlanActive && planUntil != null -> "Истёк $planUntil"
        isLocalGroup -> "Синхронизация и резервная копия включаются тарифом Про у этой группы."
        !isLoading -> "Данные о тарифе недоступны"
        else -> "Проверяем тариф…"
    }

    val tokenBalance = when {
        tokenBalanceOrNull != null -> tokenBalanceOrNull.toString()
        isLoading -> "загружается…"
        // Example: a local group that is not loading and has no balance shows "0"; a server group
        // in the same state shows the no-data text.
        isLocalGroup -> "0"
        else -> "нет данных"
    }

    val actionTitle = when (action) {
        GroupPlanAction.REGISTER -> "Зарегистрироваться"
        GroupPlanAction.BUY_PLAN -> "Подключить тариф Про на сайте"
        GroupPlanAction.MIGRATE -> "Перенести группу на сервер"
        GroupPlanAction.MANAGE -> "Выбрать тариф или пополнить на сайте"
    }

    val actionHint = when (action) {
        GroupPlanAction.REGISTER ->
            "Тариф подключается к аккаунту. Зарегистрируйтесь по адресу почты или войдите — " +
                "после этого тариф можно купить для этой группы."
        else -> ""
    }

    return GroupPlanPanel(
        planTitle = planTitle,
        planDetail = planDetail,
        tokenBalance = tokenBalance,
        action = action,
        actionTitle = actionTitle,
        actionHint = actionHint
    )
}
