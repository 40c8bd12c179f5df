package com.example.govori.viewmodel

/**
 * Synthesises audio for [phrase] and returns its URL, or null when synthesis fails.
 */
internal class MainViewModelPlayHistoryText1(
    private val viewModel: MainViewModel,
    private val phrase: String,
    private val cardIds: List<Int>
) : suspend () -> String? {
    /**
     * Any failure of the synthesis Result, and a result without a URL, both come back as null.
     */
    override suspend operator fun invoke(): String? =
        viewModel.syncService.synthesizeYandexAudio(phrase, null, cardIds, false).getOrNull()?.url
}
