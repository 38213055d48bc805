// Stand-in for the RuStore push SDK, which no registry serves: the members the app calls, no delivery.
package ru.rustore.sdk.pushclient

import android.app.Application
import java.util.UUID
import ru.rustore.sdk.pushclient.common.logger.Logger

/** Keeps the project id it was started with and hands out one device token per start. */
object RuStorePushClient {
    private var projectId: String? = null
    private var token: String? = null

    fun init(application: Application, projectId: String, logger: Logger) {
        require(projectId.isNotBlank()) { "RuStore project id is empty" }
        this.projectId = projectId
        token = UUID.randomUUID().toString()
        logger.createLogger("RuStorePushClient").info("initialized for $projectId", null)
    }

    fun isInitialized(): Boolean = projectId != null

    /** Fails while the client is not initialized, as the SDK does. */
    fun getToken(): Task<String> = Task(token, if (token == null) IllegalStateException("RuStore push is not initialized") else null)
}

/** A finished task: listeners run at once with its result or failure. */
class Task<T>(private val result: T?, private val failure: Exception?) {
    private var cancelled = false

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
        if (!cancelled && failure == null && result != null) listener(result)
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        if (!cancelled && failure != null) listener(failure)
    }

    fun cancel() {
        cancelled = true
    }
}
