/*
 * A content-type function that returns null for every item it receives.
 */
package com.example.govori.ui.screens

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
