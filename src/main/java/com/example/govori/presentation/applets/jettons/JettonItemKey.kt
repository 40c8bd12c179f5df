/*
 * Wraps a key function of index and jetton as an index-only function over items.
 */
package com.example.govori.presentation.applets.jettons

class JettonItemKey(
    private val key: (Int, Jetton) -> Any,
    private val items: List<Jetton>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
