/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.govori.ui.screens

private object MessengerListNullKey : (Any?) -> Any? {

    override fun invoke(
        item: Any?,
    ): Any? = null

}
