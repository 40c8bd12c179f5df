package com.example.govori.ui.screens

/**
 * Chosen by buildGroupPlanPanel; REGISTER outranks every other state when no account exists.
 */
enum class GroupPlanAction {
    /** Нужен аккаунт */
    REGISTER,
    /** Локальная группа — тариф покупается на сайте */
    BUY_PLAN,
    /** Оплаченный тариф на устройстве — перенос на сервер */
    MIGRATE,
    /** Серверная группа — можно выбрать тариф / открыть веб */
    MANAGE
}
