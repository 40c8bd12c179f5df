package com.example.govori.services

import android.app.Application
import android.util.Log
import com.example.govori.BuildConfig
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

object Analytics {
    private const val TAG = "Analytics"

    /**
     * Values must be 1 to 32 characters of lowercase ASCII letters, digits or underscore; an empty
     * string or "Cards" becomes OTHER_VALUE.
     */
    private val VALUE_PATTERN = Regex("^[a-z0-9_]{1,32}$")

    /** Value substituted for params that don't match [VALUE_PATTERN]. */
    const val OTHER_VALUE = "other"

    fun interface Sink {
        fun report(eventName: String, params: Map<String, String>)
    }

    /** Reportable events and the param keys each one may carry. */
    enum class Event(val eventName: String, val allowedParams: Set<String> = emptySet()) {
        PHRASE_SPOKEN("phrase_spoken", allowedParams = setOf("cards", "source")),
        DIALOG_MESSAGE_SENT("dialog_message_sent", allowedParams = setOf("kind")),
        CARD_CREATED("card_created", allowedParams = setOf("source")),
        ACCOUNT_REGISTERED("account_registered"),
        ACCOUNT_LOGGED_IN("account_logged_in"),
    }

    @Volatile
    private var sink: Sink? = null

    /** Activates AppMetrica once with crash, ANR, location and ad-id tracking disabled. */
    fun install(application: Application, apiKey: String = BuildConfig.APPMETRICA_API_KEY) {
        // A second install after a successful one is ignored; a blank key leaves sink null, so
        // every report is silently dropped.
        if (sink != null) return
        if (apiKey.isBlank()) {
            Log.i(TAG, "AppMetrica отключена: ключ не задан (prod)")
            return
        }
        val config = AppMetricaConfig.newConfigBuilder(apiKey)
            .withCrashReporting(false)
            .withNativeCrashReporting(false)
            .withAnrMonitoring(false)
            .withLocationTracking(false)
            .withAdvIdentifiersTracking(false)
            .withRevenueAutoTrackingEnabled(false)
            .build()
        AppMetrica.activate(application, config)
        sink = Sink { name, params -> AppMetrica.reportEvent(name, params) }
        Log.i(TAG, "AppMetrica активирована (prod)")
    }

    fun report(event: Event, params: Map<String, String> = emptyMap()) {
        // Read the volatile field once so a concurrent installSinkForTests cannot null it between
        // check and use.
        val s = sink ?: return
        // Reporting failures are logged and swallowed so analytics never throws into the caller.
        runCatching { s.report(event.eventName, sanitize(event, params)) }
            .onFailure { Log.w(TAG, "событие не ушло: ${event.eventName}", it) }
    }

    /**
     * Drops keys the [event] doesn't allow and replaces any value that doesn't match
     * [VALUE_PATTERN] with [OTHER_VALUE], so only short enumerated values are reported.
     */
    fun sanitize(event: Event, params: Map<String, String>): Map<String, String> =
        params.filterKeys { it in event.allowedParams }
            .mapValues { (_, v) -> if (VALUE_PATTERN.matches(v)) v else OTHER_VALUE }

    /**
     * Keeps counts low-cardinality: -3 and 0 give "0", 3 gives "3", 5 and 40 give "5_plus".
     */
    fun bucket(count: Int): String = if (count <= 0) "0" else if (count >= 5) "5_plus" else "$count"

    /**
     * Passing null disables reporting; replacing the sink also makes a later install return early.
     */
    fun installSinkForTests(custom: Sink?) {
        sink = custom
    }
}
