/*
 * Lists the drills that CrashDrills.fire switches on; each pairs a button title with a hint naming
 * the exception and where it is thrown.
 */
package com.example.govori.services

/** Три намеренных учебных падения. */
enum class CrashDrill(val title: String, val hint: String) {
    MAIN_THREAD("Уронить: главный поток", "IllegalStateException в очереди главного потока"),
    /**
     * This is the only drill with no MARKER text, because CrashDrills triggers it through a `!!`
     * on a null value.
     */
    BACKGROUND_THREAD("Уронить: фоновый поток", "NullPointerException в отдельном потоке, без текста ошибки"),
    COROUTINE("Уронить: корутина", "NumberFormatException в корутине на Dispatchers.IO"),
}
