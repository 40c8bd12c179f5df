package com.example.govori.services

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CrashDrills {

    /** Общий маркер в сообщениях учебных падений. */
    const val MARKER = "учебное падение Govori"

    fun fire(kind: CrashDrill) {
        when (kind) {
            // Posting means the exception is thrown from a later main-looper iteration, not from
            // inside fire.
            CrashDrill.MAIN_THREAD -> Handler(Looper.getMainLooper()).post {
                throw IllegalStateException("$MARKER: главный поток")
            }
            // This message carries no MARKER, unlike the other two drills.
            CrashDrill.BACKGROUND_THREAD -> Thread({
                // The variable is never set, so this throws a NullPointerException without a message.
                val absent: String? = System.getenv("GOVORI_CRASH_DRILL_ABSENT")
                val n = absent!!
                n.length
            }, "govori-crash-drill").start()
            // The scope has no exception handler, so the NumberFormatException goes to the
            // thread's uncaught handler.
            CrashDrill.COROUTINE -> CoroutineScope(Dispatchers.IO).launch {
                "$MARKER — не число".toInt()
            }
        }
    }
}
