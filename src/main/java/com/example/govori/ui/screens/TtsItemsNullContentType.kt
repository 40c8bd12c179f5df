/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.example.govori.ui.screens

import kotlin.jvm.internal.Lambda

object TtsItemsNullContentType : Lambda<Nothing?>(1), Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
