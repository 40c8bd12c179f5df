/*
 * Turns a billing event's JSON detail object into an ordered list of labelled display parts. The
 * string overload of parts parses through parseDetail, which yields an empty map for blank or
 * malformed JSON, then hands the map to the map overload. That overload reads known keys through
 * textOf and stringify, which turn strings, numbers, booleans and lists into trimmed non-blank
 * text or null, and appends parts in a fixed order.
 */
package com.example.govori.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.collections.emptyMap
import kotlin.math.floor

object BillingEventDetails {
    private val gson = Gson()
    private val detailMapType = object : TypeToken<Map<String, Any?>>() {}.type

    fun parseDetail(detailJson: String?): Map<String, Any?> {
        val trimmed = detailJson?.trim().orEmpty()
        if (trimmed.isBlank()) return emptyMap()
        // Malformed JSON or a non-object top level makes fromJson throw, and runCatching turns
        // that into an empty map; the literal JSON null yields null, which orEmpty also maps to
        // empty.
        return runCatching {
            gson.fromJson<Map<String, Any?>>(trimmed, detailMapType)
        }.getOrNull().orEmpty()
    }

    fun parts(
        detailJson: String?,
        walletScope: String? = null,
        groupTitle: String? = null
    ): List<BillingDetailPart> {
        return parts(
            detail = parseDetail(detailJson),
            walletScope = walletScope,
            groupTitle = groupTitle
        )
    }

    fun parts(
        detail: Map<String, Any?>,
        walletScope: String? = null,
        groupTitle: String? = null
    ): List<BillingDetailPart> {
        val result = mutableListOf<BillingDetailPart>()

        val generatedText = detail.textOf("generated_text")
        val inputText = detail.textOf("input_text") ?: detail.textOf("words")
        val text = detail.textOf("text")

        // generated_text wins over input_text or words, so at most one of PHRASE and WORDS
        // appears; TEXT is also dropped whenever a generated text exists.
        if (generatedText != null) {
            result += BillingDetailPart(BillingDetailField.PHRASE, generatedText)
        } else if (inputText != null) {
            result += BillingDetailPart(BillingDetailField.WORDS, inputText)
        }

        if (text != null && generatedText == null) {
            result += BillingDetailPart(BillingDetailField.TEXT, text)
        }

        detail.textOf("voice")?.let {
            result += BillingDetailPart(BillingDetailField.VOICE, it)
        }

        (detail.textOf("provider") ?: detail.textOf("source"))?.let {
            result += BillingDetailPart(BillingDetailField.SOURCE, it)
        }

        detail.textOf("query")?.let {
            result += BillingDetailPart(BillingDetailField.QUERY, it)
        }

        // GROUP is added only for the "group" wallet scope; a padded title such as "  Team "
        // becomes "Team".
        if (walletScope == "group" && !groupTitle.isNullOrBlank()) {
            val normalized = groupTitle.trim().takeIf { it.isNotBlank() }
            if (normalized != null) {
                result += BillingDetailPart(BillingDetailField.GROUP, normalized)
            }
        }

        return result
    }

    private fun Map<String, Any?>.textOf(key: String): String? {
        return this[key].stringify()
    }

    private fun Any?.stringify(): String? {
        return when (this) {
            null -> null
            is String -> trim().takeIf { it.isNotBlank() }
            is Number -> formatNumber(this)
            is Boolean -> this.toString()
            is Collection<*> -> {
                mapNotNull { it.stringify() }
                    .joinToString(", ")
                    .takeIf { it.isNotBlank() }
            }
            else -> toString().trim().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Gson reads JSON numbers in a Map as Double, so 3.0 becomes "3" while 2.5 keeps
     * value.toString(); infinities and NaN fail the whole-number check and stay as their text.
     */
    private fun formatNumber(value: Number): String {
        val asDouble = value.toDouble()
        return if (asDouble == floor(asDouble) && !asDouble.isInfinite()) {
            asDouble.toLong().toString()
        } else {
            value.toString()
        }
    }
}
