package com.solbevio.meallog

import java.io.File

/**
 * Starts the stand-in server (stubs/server.py) once per test JVM on a free port and points the
 * app at it through the meallog.api property that ApiConfig reads. Robolectric loads this object
 * once per sandbox, so the address is kept in a JVM-wide property and shared.
 */
object StubServer {
    private const val KEY = "meallog.stub"

    val baseUrl: String by lazy { System.getProperty(KEY) ?: launch().also { System.setProperty(KEY, it) } }

    /** Points the app at the stand-in (again, after a test pointed it elsewhere). */
    fun start(): String = baseUrl.also { System.setProperty("meallog.api", it) }

    private fun launch(): String {
        val script = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/server.py") }
            .first { it.isFile }
        val process = ProcessBuilder("python3", script.path, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
            ?: error("stub server did not start")
        return "http://127.0.0.1:" + line.removePrefix("LISTENING ").trim()
    }
}
