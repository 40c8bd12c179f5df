package com.example.govori.viewmodel

/**
 * Suspend reference to the [Pair] constructor, pairing two Int values.
 */
internal object MainViewModelConversationMessages3 : suspend (Int, Int) -> Pair<Int, Int> {
    /**
     * Order is kept as given, so the first argument becomes Pair.first and the second becomes
     * Pair.second.
     */
    override suspend operator fun invoke(first: Int, second: Int): Pair<Int, Int> =
        Pair(first, second)
}
