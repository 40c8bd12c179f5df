/*
 * Converts raw timestamp strings into epoch milliseconds and formats them as short date-time or
 * long date text in the default locale and time zone. parseMoment accepts integer or decimal
 * numbers, treating values below the threshold as seconds, and otherwise falls back to UTC date
 * patterns; the OrNull helpers chain parsing and formatting and return null when parsing fails.
 */
package com.example.govori.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object BillingEventFormat {
    fun parseMoment(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null

        value.toLongOrNull()?.let { numeric ->
            return if (numeric <= 0L) {
                null
            } else if (numeric < SECONDS_THRESHOLD) {
                numeric * 1_000L
            } else {
                numeric
            }
        }

        // Decimals are truncated toward zero, so "1700000000.9" also gives 1700000000000 ms.
        value.toDoubleOrNull()?.let { numeric ->
            val timestamp = numeric.toLong()
            return if (timestamp <= 0L) {
                null
            } else if (timestamp < SECONDS_THRESHOLD) {
                timestamp * 1_000L
            } else {
                timestamp
            }
        }

        return parseIso(value)
    }

    fun formatMoment(epochMillis: Long): String {
        return DateFormat
            .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(epochMillis))
    }

    fun formatMomentOrNull(raw: String?): String? {
        return parseMoment(raw)?.let(::formatMoment)
    }

    fun formatDay(epochMillis: Long): String {
        return DateFormat
            .getDateInstance(DateFormat.LONG)
            .format(Date(epochMillis))
    }

    fun formatDayOrNull(raw: String?): String? {
        return parseMoment(raw)?.let(::formatDay)
    }

    private fun parseIso(value: String): Long? {
        // The trailing Z and any fractional seconds are cut off first, so a value ending
        // ":00.123Z" is matched as its whole-seconds part.
        val cleaned = value
            .removeSuffix("Z")
            .substringBefore('.')

        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )

        // Patterns run from most to least specific and the first that parses wins.
        patterns.forEach { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(cleaned)?.time
            }.getOrNull()?.let { return it }
        }

        return null
    }

    private const val SECONDS_THRESHOLD = 100_000_000_000L
}
