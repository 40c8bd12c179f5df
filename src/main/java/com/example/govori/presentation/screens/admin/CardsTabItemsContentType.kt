/*
 * Adapts a per-item content-type lambda to a lookup by index: invoke(i) returns
 * contentType(items[i]).
 */
package com.example.govori.presentation.screens.admin

class CardsTabItemsContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
