package com.example.govori

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The replacement server (`node stubs/server.js`) on the port the app's setting names, started once
 * per test JVM and stopped when the JVM exits (or dies: the server ends when its stdin closes). Robolectric loads this class once per sandbox, so the
 * running process is remembered in a system property, which all sandboxes share.
 */
object StubServer {
    const val PORT = 8000
    private const val PID_KEY = "govori.stubs.pid"
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()

    @Synchronized
    fun start() {
        // A shared server ends with the run that started it: then this run starts its own.
        if (System.getProperty(PID_KEY) == "shared" && runCatching { call("GET", "/api/v3/billing/config") }.isFailure) System.clearProperty(PID_KEY)
        if (System.getProperty(PID_KEY) != null) return
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            val process = ProcessBuilder("node", "stubs/server.js", "--port", "$PORT", "--exit-with-stdin")
                .directory(File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .start()
            val out = process.inputStream.bufferedReader()
            val seen = StringBuilder()
            var line = out.readLine()
            while (line != null && !line.contains("listening")) {
                seen.appendLine(line)
                line = out.readLine()
            }
            if (line != null) {
                // Keeps reading, so the server never blocks on a full pipe.
                Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                System.setProperty(PID_KEY, process.pid().toString())
                return
            }
            // Another test run on this machine may hold the port: share its server, or wait for the port.
            if ("EADDRINUSE" in seen && runCatching { call("GET", "/api/v3/billing/config").first == 200 }.getOrDefault(false)) {
                System.setProperty(PID_KEY, "shared")
                return
            }
            check("EADDRINUSE" in seen && System.currentTimeMillis() < deadline) { "stubs did not start:\n$seen" }
            Thread.sleep(1_000)
        }
    }

    /** Waits until the server accepts connections again (after a test's outage). */
    fun awaitUp(timeoutMs: Long = 10_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 200) } }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "stubs did not come back" }
            Thread.sleep(100)
        }
    }

    /** A plain JSON call to the server, with [cookie] when given; returns the status and the body. */
    fun call(method: String, path: String, body: JSONObject? = null, cookie: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url("http://127.0.0.1:$PORT$path")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (cookie != null) header("Cookie", cookie) }
            .build()
        return http.newCall(request).execute().use { response ->
            val text = response.body.string()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (response.headers("Set-Cookie").isNotEmpty()) {
                json.put("__cookie", response.headers("Set-Cookie").joinToString("; ") { it.substringBefore(';') })
            }
            response.code to json
        }
    }

    /** The test's own grant of a plan to a server group (`/__test__/grant-plan`). */
    fun grantPlan(groupId: Int) {
        check(call("POST", "/__test__/grant-plan", JSONObject().put("group_id", groupId)).first == 200)
    }
}
