package com.solbevio.meallog.data.remote

import com.solbevio.meallog.core.ApiConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON over HttpURLConnection. A path goes to [ApiConfig.baseUrl]; an absolute URL is used as
 * given. A reply that is not 2xx fails with the server's own error text as the message, and not with
 * an IOException, which stays for connection failures and timeouts.
 */
object HttpJson {
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 30_000

    suspend fun get(
        path: String,
        token: String? = null,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): Result<JSONObject> = request("GET", path, null, token, null, connectTimeoutMs, readTimeoutMs).map(::toObject)

    suspend fun post(
        path: String,
        body: JSONObject?,
        token: String? = null,
        prefer: String? = null,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): Result<JSONObject> = request("POST", path, body, token, prefer, connectTimeoutMs, readTimeoutMs).map(::toObject)

    suspend fun put(
        path: String,
        body: JSONObject?,
        token: String? = null,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): Result<JSONObject> = request("PUT", path, body, token, null, connectTimeoutMs, readTimeoutMs).map(::toObject)

    suspend fun delete(path: String, body: JSONObject?, token: String? = null): Result<JSONObject> =
        request("DELETE", path, body, token, null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).map(::toObject)

    suspend fun postArray(path: String, body: JSONObject?, token: String? = null): Result<JSONArray> =
        request("POST", path, body, token, null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
            .map { if (it.isBlank()) JSONArray() else JSONArray(it) }

    /** 上传一个存储对象（原始字节）。 */
    suspend fun uploadObject(path: String, bytes: ByteArray, contentType: String, token: String?): Result<Unit> =
        send("POST", "/storage/v1/object/$path", bytes, contentType, token, null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
            .map { }

    /** The first of the body's error fields that is a non-blank string. */
    private fun serverError(text: String): String? = runCatching { JSONObject(text) }.getOrNull()?.let { o ->
        listOf("error", "message", "msg", "error_description").firstNotNullOfOrNull { (o.opt(it) as? String)?.takeIf(String::isNotBlank) }
    }

    private fun toObject(text: String): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
        prefer: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Result<String> = send(
        method, path, body?.toString()?.toByteArray(), "application/json", token, prefer, connectTimeoutMs, readTimeoutMs,
    )

    private suspend fun send(
        method: String,
        path: String,
        bytes: ByteArray?,
        contentType: String,
        token: String?,
        prefer: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val url = if (path.startsWith("http://") || path.startsWith("https://")) path else ApiConfig.baseUrl + path
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.setRequestProperty("Accept", "application/json")
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                prefer?.let { conn.setRequestProperty("Prefer", it) }
                if (bytes != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", contentType)
                    conn.outputStream.use { it.write(bytes) }
                }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) error(serverError(text) ?: "HTTP $code: $text")
                text
            } finally {
                conn.disconnect()
            }
        }
    }
}
