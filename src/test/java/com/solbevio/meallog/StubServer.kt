package com.solbevio.meallog

import java.io.File

/**
 * Starts the stand-in server (stubs/server.py) once per test JVM on a free port and points the
 * app at it through the meallog.api property that ApiConfig reads.
 */
object StubServer {
    val baseUrl: String by lazy {
        val script = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/server.py") }
            .first { it.isFile }
        val process = ProcessBuilder("python3", script.path, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
            ?: error("stub server did not start")
        val port = line.removePrefix("LISTENING ").trim()
        "http://127.0.0.1:$port".also { System.setProperty("meallog.api", it) }
    }

    fun start(): String = baseUrl
}
