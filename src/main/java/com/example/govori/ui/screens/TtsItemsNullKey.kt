/*
 * A shared singleton function that returns null for any argument it receives.
 */
package com.example.govori.ui.screens

import kotlin.jvm.internal.Lambda

object TtsItemsNullKey : Lambda<Nothing?>(1), Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
