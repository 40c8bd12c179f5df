/*
 * Saves uncaught exceptions as JSON crash reports under the app's files directory, and lets
 * callers list and remove them later. When a crash happens, install's handler builds a report,
 * writes it, and then passes the error on to the previous handler. Each write first trims the
 * oldest files so that no more than MAX_PENDING remain. pending reads the files in name order and
 * skips any that fail to decode, and delete removes the files the caller has handled.
 */
package com.example.govori.services

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.govori.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.serialization.json.Json

/**
 * Saves uncaught exceptions as JSON files under `filesDir` and lists the
 * pending ones.
 */
object CrashReporter {

    private const val DIR_NAME = "crash-reports"
    private const val MAX_PENDING = 20
    private const val MAX_STACK_TRACE_CHARS = 20000
    private const val MAX_MESSAGE_CHARS = 2000
    private const val TAG = "CrashReporter"

    private val json = Json {
        ignoreUnknownKeys = true
        // Fields left at their defaults are still written out.
        encodeDefaults = true
    }

    /** Registers the default uncaught-exception handler, chaining to the previous one. */
    fun install(context: Context) {
        // The handler holds the application context rather than the one passed in, so it does not
        // keep a shorter-lived context alive.
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                write(context = appContext, report = buildReport(error))
            } catch (inner: Throwable) {
                // A failed write must not stop the previous handler from running.
                Log.e(TAG, "crash report not saved", inner)
            }
            // If no handler was set before, nothing else runs once the report is saved.
            previous?.uncaughtException(thread, error)
        }
    }

    fun buildReport(error: Throwable, occurredAt: Long = System.currentTimeMillis()): CrashReportDto {
        return CrashReportDto(
            environment = BuildConfig.ENVIRONMENT,
            app_version_name = BuildConfig.VERSION_NAME,
            app_version_code = BuildConfig.VERSION_CODE,
            package_name = BuildConfig.APPLICATION_ID,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            android_version = Build.VERSION.RELEASE.orEmpty(),
            sdk_int = Build.VERSION.SDK_INT,
            exception_class = error::class.java.name,
            message = error.message.orEmpty().take(MAX_MESSAGE_CHARS),
            stack_trace = stackTraceOf(error),
            occurred_at = occurredAt,
        )
    }

    fun stackTraceOf(error: Throwable): String {
        val writer = StringWriter()
        PrintWriter(writer).use { error.printStackTrace(it) }
        // Only the first MAX_STACK_TRACE_CHARS characters are kept, so any later frames and
        // "Caused by" sections are dropped.
        return writer.toString().take(MAX_STACK_TRACE_CHARS)
    }

    fun encode(report: CrashReportDto): String = json.encodeToString(CrashReportDto.serializer(), report)

    fun decode(raw: String): CrashReportDto? {
        // Malformed or incompatible JSON gives null, and pending skips that file instead of
        // failing.
        return runCatching { json.decodeFromString(CrashReportDto.serializer(), raw) }.getOrNull()
    }

    private fun directory(context: Context): File {
        val dir = File(context.filesDir, DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun write(context: Context, report: CrashReportDto): File {
        val dir = directory(context)
        trim(dir)
        // The name starts with the crash time, so sorting by name follows time order while
        // timestamps have the same number of digits. The nanoTime suffix keeps two reports from
        // the same millisecond apart.
        val file = File(dir, "crash-${report.occurred_at}-${System.nanoTime()}.json")
        file.writeText(encode(report))
        return file
    }

    fun pending(context: Context): List<Pair<File, CrashReportDto>> {
        val files = directory(context).listFiles() ?: return emptyList()
        return files
            .filter { it.isFile }
            .sortedBy { it.name }
            .mapNotNull { file -> decode(file.readText())?.let { file to it } }
    }

    fun delete(files: Collection<File>) {
        files.forEach { file -> runCatching { file.delete() } }
    }

    private fun trim(dir: File) {
        // Drop the oldest so at most MAX_PENDING files remain after the next write.
        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return
        if (files.size < MAX_PENDING) return
        delete(files.take(files.size - (MAX_PENDING - 1)))
    }
}
