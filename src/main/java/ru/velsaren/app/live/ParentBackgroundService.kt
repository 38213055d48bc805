/*
 * Runs a foreground service that waits for family SOS signals by long-polling the server while the
 * parent's consent for the current session holds. The companion's functions record or withdraw
 * consent and start or stop the service. They and the running instance both write one process-wide
 * status flow that the parent's profile tab collects. onStartCommand checks session and consent,
 * keeps an identical listener already running, posts the ongoing notification and launches listen.
 * listen rechecks the session, consent and notification permission before each wait, hands alerts
 * to ParentAlerts and waits between failures. stopWith records why it stopped, and onDestroy
 * publishes that reason.
 */
package ru.velsaren.app.live

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import ru.velsaren.app.MainActivity

/**
 * Waits for family SOS signals while the app is in the background: a foreground service that runs
 * only with the parent's consent for the current session and long-polls the server.
 */
class ParentBackgroundService : Service() {
    companion object {
        private const val ACTION_STOP = "ru.velsaren.app.STOP_PARENT_BACKGROUND"
        private const val CHANNEL = "velsaren_parent_background"
        private const val NOTIFICATION_ID = 104

        /**
         * Held in the companion, so the status outlives single service instances and reads OFF
         * until a start is attempted.
         */
        private val state = MutableStateFlow(ParentBackgroundStatus.OFF)
        val status: StateFlow<ParentBackgroundStatus> = state.asStateFlow()

        /** Starts again after the app returns, but only while the consent for this session holds. */
        fun resumeIfEnabled(context: Context) {
            // With no stored session nothing starts.
            val session = SessionStore(context).load() ?: return
            if (ParentBackgroundConsent(context).enabled(session)) start(context)
        }

        fun requestStart(context: Context) {
            // Only a parent session can enable background receiving, and the service starts only
            // if enable returns true.
            val session = SessionStore(context).load()?.takeIf { it.member.role == "parent" } ?: return
            if (ParentBackgroundConsent(context).enable(session)) start(context)
        }

        fun requestStop(context: Context) {
            // Consent is withdrawn first, then the service is stopped. OFF is published at once
            // rather than waiting for onDestroy.
            SessionStore(context).load()?.let { ParentBackgroundConsent(context).disable(it) }
            context.stopService(Intent(context, ParentBackgroundService::class.java))
            state.value = ParentBackgroundStatus.OFF
        }

        private fun start(context: Context) {
            try {
                // On newer Android versions this throws an IllegalStateException subclass when the
                // app may not start a foreground service from the background. The status then
                // shows UNAVAILABLE.
                ContextCompat.startForegroundService(context, Intent(context, ParentBackgroundService::class.java))
            } catch (e: IllegalStateException) {
                state.value = ParentBackgroundStatus.UNAVAILABLE
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The scope is cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val sessions by lazy { SessionStore(this) }
    private val consent by lazy { ParentBackgroundConsent(this) }
    private val alerts by lazy { ParentAlerts(this) }
    private var activeSession: Session? = null
    private var listenJob: Job? = null
    /**
     * Set by stopWith and published by onDestroy. A stop without stopWith publishes OFF.
     */
    private var expectedStop = ParentBackgroundStatus.OFF

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Фоновый приём SOS", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This intent comes from the notification's stop action.
        if (intent?.action == ACTION_STOP) {
            requestStop(this)
            return START_NOT_STICKY
        }
        // A missing session or withdrawn consent stops the service as OFF.
        val session = sessions.load()?.takeIf { consent.enabled(it) }
        if (session == null) {
            stopWith(ParentBackgroundStatus.OFF)
            return START_NOT_STICKY
        }
        // A start for the session already being listened to keeps the running listener.
        if (listenJob != null && activeSession?.token == session.token && activeSession?.origin == session.origin) {
            return START_STICKY
        }
        listenJob?.cancel()
        try {
            // The notification must be up before listening begins. If the system refuses, the
            // service stops as UNAVAILABLE.
            startForeground(NOTIFICATION_ID, notice())
        } catch (e: RuntimeException) {
            stopWith(ParentBackgroundStatus.UNAVAILABLE)
            return START_NOT_STICKY
        }
        activeSession = session
        state.value = ParentBackgroundStatus.CONNECTING
        listenJob = scope.launch { listen(session) }
        return START_STICKY
    }

    /**
     * An ongoing notification: tapping it opens MainActivity, and its action sends ACTION_STOP
     * back to this service. Separate request codes keep the two PendingIntents apart.
     */
    private fun notice() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle("Рядом · фоновый приём SOS")
        .setContentText("Телефон ждёт семейные сигналы SOS")
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(this, 4, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE),
        )
        .addAction(
            android.R.drawable.ic_media_pause,
            "Остановить",
            PendingIntent.getService(
                this, 5, Intent(this, javaClass).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    /** The first wait has no cursor; each reply's alerts go to ParentAlerts, failures wait and retry. */
    private suspend fun listen(session: Session) {
        val repository = FamilyRepository(Api(session.origin, session.token))
        var cursor: String? = null
        var retryMillis = 0L
        while (true) {
            val current = sessions.load()
            // Stops when the stored session is replaced or consent is withdrawn, checked before
            // every wait.
            if (current?.token != session.token || current.origin != session.origin || !consent.enabled(current)) {
                stopWith(ParentBackgroundStatus.OFF)
                return
            }
            // Without permission to post notifications, alerts could not be shown, so the service
            // stops as BLOCKED.
            if (!alerts.canPost()) {
                stopWith(ParentBackgroundStatus.BLOCKED)
                return
            }
            val failure: Int? = try {
                val reply = repository.waitForSos(cursor)
                reply.alerts.forEach { alerts.show(session, it) }
                cursor = reply.cursor
                retryMillis = 0L
                state.value = ParentBackgroundStatus.ACTIVE
                // A successful reply moves on at once with the new cursor and resets the retry
                // delay.
                continue
            } catch (error: ApiError) {
                // A server error passes its HTTP status on. Network, JSON and argument errors pass
                // null.
                error.status
            } catch (error: IOException) {
                null
            } catch (error: JSONException) {
                null
            } catch (error: IllegalArgumentException) {
                null
            }
            // The returned status decides the outcome: one that is not enabled stops the service,
            // any other is published and followed by a wait.
            val next = parentBackgroundFailure(failure)
            if (!next.isEnabled) {
                stopWith(next)
                return
            }
            state.value = next
            retryMillis = parentBackgroundRetryMillis(retryMillis, failure)
            delay(retryMillis)
        }
    }

    private fun stopWith(reason: ParentBackgroundStatus) {
        // Clearing activeSession means the next start command cannot match it and launches a new
        // listener.
        activeSession = null
        expectedStop = reason
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the scope ends listen before the recorded reason is published.
        scope.cancel()
        state.value = expectedStop
        super.onDestroy()
    }
}
