package com.example.govori.ui.screens

// Default per-item lambda that yields no value for any item.
private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a distinct key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
