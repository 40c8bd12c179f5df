/*
 * Holds one token's state: whether it has been marked done.
 */
package com.example.govori.presentation.applets.jettons

data class Jetton(val done: Boolean = false)
