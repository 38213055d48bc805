/*
 * Registers this device's RuStore push token with the family server for a parent session and
 * returns a status string to show the user. refresh first checks setup through initialStatus,
 * then, under one mutex, confirms the stored session still matches and reuses a cached Attempt
 * until its deadline. Otherwise it calls initializeRuStorePush and register, then caches the
 * outcome. readSdkToken turns the SDK's callback task into a suspend call. matchesSession runs
 * before and after the token wait, so a session change during that wait yields NETWORK_ERROR.
 */
package ru.velsaren.app.push

import android.content.Context
import android.os.SystemClock

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.velsaren.app.BuildConfig
import ru.velsaren.app.live.Api
import ru.velsaren.app.live.FamilyRepository
import ru.velsaren.app.live.ParentAlerts
import ru.velsaren.app.live.Session
import ru.velsaren.app.live.SessionStore
import ru.rustore.sdk.pushclient.RuStorePushClient

object RuStoreRegistration {
    // How long a successful registration is reused before registering again.
    private const val REFRESH_MS = 15 * 60 * 1000L
    // How long a failed attempt is reused before trying again.
    private const val RETRY_MS = 60_000L

    private const val NOT_CONFIGURED = "RuStore Push не подключён."
    private const val ENABLE_NOTIFICATIONS = "Разрешите уведомления и включите канал «Сирена SOS» в настройках телефона."
    private const val CONNECTING = "Подключаем уведомления SOS…"
    private const val REGISTERED = "Устройство зарегистрировано для SOS через RuStore."
    private const val UNAVAILABLE = "RuStore Push недоступен. Проверьте наличие RuStore и его настройки."
    private const val NETWORK_ERROR = "Фоновый push пока не зарегистрирован на сервере."

    /**
     * Serialises refreshes so only one registration runs at a time; attempt is read and written
     * only while this lock is held.
     */
    private val lock = Mutex()
    private var attempt: Attempt? = null

    fun initialStatus(context: Context): String = when {
        // Empty project id: push counts as not configured.
        BuildConfig.RUSTORE_PUSH_PROJECT_ID.isBlank() -> NOT_CONFIGURED
        !ParentAlerts(context).canPost() -> ENABLE_NOTIFICATIONS
        else -> CONNECTING
    }

    suspend fun refresh(
        context: Context,
        session: Session,
        rotatedToken: String? = null,
    ): String = withContext(Dispatchers.IO) {
        val status = initialStatus(context)
        // A missing project id or blocked notifications returns at once and is not cached.
        if (status != CONNECTING) return@withContext status
        lock.withLock {
            val store = SessionStore(context)
            // The stored session must still be a parent session with the same origin and token;
            // otherwise nothing is sent.
            if (!matchesSession(store.load(), session)) return@withContext NETWORK_ERROR
            val cached = attempt
            // A rotated token skips the cache, so a new token is always sent; otherwise a success
            // at elapsed 1,000,000 ms is reused until 1,900,000.
            if (
                rotatedToken == null &&
                cached != null &&
                matchesSession(cached.session, session) &&
                SystemClock.elapsedRealtime() < cached.refreshAt
            ) return@withContext cached.result

            val result = if (!initializeRuStorePush(context)) UNAVAILABLE
            else register(store, session, rotatedToken)
            // A failure at 1,000,000 ms allows a new try after 1,060,000; elapsedRealtime keeps
            // counting through deep sleep.
            val delay = if (result == REGISTERED) REFRESH_MS else RETRY_MS
            attempt = Attempt(session, result, SystemClock.elapsedRealtime() + delay)
            result
        }
    }

    private suspend fun register(
        store: SessionStore,
        session: Session,
        rotatedToken: String?,
    ): String = try {
        // The SDK read gets 7 seconds; a timeout gives null, which ends as UNAVAILABLE.
        val token = rotatedToken ?: withTimeoutOrNull(7_000L) { readSdkToken() }
        if (token.isNullOrBlank() || token.length > 4096) {
            UNAVAILABLE
        } else if (!matchesSession(store.load(), session)) {
            NETWORK_ERROR
        } else {
            FamilyRepository(Api(session.origin, session.token)).registerPush(token)
            REGISTERED
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so cancelling the caller is not turned into NETWORK_ERROR and cached.
        throw cancellation
    } catch (_: Exception) {
        NETWORK_ERROR
    }

    private suspend fun readSdkToken(): String? = suspendCancellableCoroutine { continuation ->
        val task = RuStorePushClient.getToken()
        // A failure resumes with null rather than throwing, so it ends as UNAVAILABLE.
        task.addOnSuccessListener { continuation.resume(it) }
            .addOnFailureListener { continuation.resume(null) }
        // Cancelling the coroutine, including through the timeout, also cancels the SDK task.
        continuation.invokeOnCancellation { task.cancel() }
    }

    /**
     * A null saved session or a member whose role is not "parent" never matches.
     */
    private fun matchesSession(saved: Session?, expected: Session): Boolean =
        saved?.member?.takeIf { it.role == "parent" } != null &&
            saved.origin == expected.origin && saved.token == expected.token

    private class Attempt(
        val session: Session,
        val result: String,
        val refreshAt: Long,
    )
}
