/*
 * Sends HTTP requests with JSON bodies on the IO dispatcher and returns each response body as a
 * string. call and waitForSos both get a configured connection from open and pass it to execute,
 * which sets headers, writes any body, checks the status and reads a size-capped reply. execute
 * disconnects every connection it is given in its finally block. A status outside 200..299 becomes
 * an ApiError carrying a message from httpError, and userError maps any caught exception to the
 * text shown to the user.
 */
package ru.velsaren.app.live

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class Api(origin: String, private val token: String? = null) {
    private val origin = serverOrigin(origin, false)

    suspend fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        requestId: String? = null
    ): String = withContext(Dispatchers.IO) {
        execute(open(path), method, body, requestId)
    }

    suspend fun waitForSos(cursor: String?): String = withContext(Dispatchers.IO) {
        val connection = open(parentSosWaitPath(cursor))
        // A 55-second read timeout replaces the 8-second default set in open, so the long-poll can
        // wait for a reply.
        connection.readTimeout = 55_000
        suspendCancellableCoroutine { continuation ->
            // Disconnecting on an IO thread aborts the blocking long-poll read.
            continuation.invokeOnCancellation {
                Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
                    runCatching { connection.disconnect() }
                })
            }
            // If the coroutine was cancelled before the request starts, the request is skipped and
            // only the connection is closed. resumeWith passes on either the body or the thrown
            // exception.
            if (continuation.isActive) {
                continuation.resumeWith(runCatching { execute(connection, "GET", null, null) })
            } else {
                connection.disconnect()
            }
        }
    }

    private fun open(path: String): HttpURLConnection {
        val connection = URL("$origin$path").openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 8_000
        connection.useCaches = false
        return connection
    }

    private fun execute(
        connection: HttpURLConnection,
        method: String,
        body: JSONObject?,
        requestId: String?
    ): String {
        try {
            // With redirects off, a 3xx status fails the 200..299 check and becomes an ApiError.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            requestId?.let { connection.setRequestProperty("Idempotency-Key", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // For example, a 409 status throws ApiError(409, …) without reading the body.
            if (status !in 200..299) throw ApiError(status, httpError(status))
            // A 204 reply returns an empty string without opening the input stream.
            if (status == 204) return ""
            // Reading one byte past the limit detects oversized bodies. A 524289-byte body gives
            // 524289 bytes, which is above 524288, so it throws.
            val bytes = connection.inputStream.use { it.readNBytesCompat(MAX_RESPONSE_BYTES + 1) }
            if (bytes.size > MAX_RESPONSE_BYTES) throw IOException("Слишком большой ответ")
            return bytes.toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * 512 × 1024 = 524288 bytes.
         */
        const val MAX_RESPONSE_BYTES = 512 * 1024
    }
}

/**
 * Each read asks only for the space left, so the result never exceeds maxBytes. The loop stops
 * early at end of stream.
 */
private fun InputStream.readNBytesCompat(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (output.size() < maxBytes) {
        val read = read(buffer, 0, minOf(buffer.size, maxBytes - output.size()))
        if (read == -1) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Any status not listed, including 5xx, falls through to the generic message.
 */
private fun httpError(status: Int): String = when (status) {
    400 -> "Запрос не принят. Проверьте код или создайте новый."
    401 -> "Подключение больше не действует. Проверьте доступ."
    403 -> "У этого устройства нет доступа к действию."
    404 -> "Данные или действие недоступны."
    409 -> "Данные изменились. Обновите экран и повторите."
    422 -> "Проверьте значения в запросе."
    429 -> "Слишком много попыток. Попробуйте позже."
    else -> "Сервер временно недоступен."
}

/**
 * ApiError is checked before IOException because it extends IOException and would otherwise get
 * the network message.
 */
fun userError(error: Exception): String = when (error) {
    is ApiError -> error.message.orEmpty()
    is IllegalArgumentException -> error.message ?: "Проверьте введённые данные."
    is JSONException -> "Сервер вернул данные в неожиданном формате."
    is IOException -> "Не удалось связаться с сервером. Проверьте интернет."
    else -> "Действие не удалось завершить."
}
