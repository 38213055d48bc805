/*
 * Runs a foreground location service for a stored session whose member role is "child" and uploads
 * its location fixes. It does this only while consent is ALLOWED, notifications are visible and a
 * location permission is held. onStartCommand checks these conditions, enters the foreground and
 * launches two coroutines on the main scope. monitorProviders repeatedly calls syncProviders,
 * which keeps a network subscription in step with provider availability and runs short GPS bursts
 * spaced by TrackingCadence. Network fixes and each burst's best fix pass through publishFix into
 * a conflated channel that upload drains. Status goes out through companion StateFlows, and
 * stopWith records the reason that onDestroy finally publishes.
 */
package ru.velsaren.app.live

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import ru.velsaren.app.ChildLocationChoice
import ru.velsaren.app.ChildLocationConsentStore
import ru.velsaren.app.MainActivity

class TrackingService : Service() {
    companion object {
        /**
         * The notification's stop action sends this; onStartCommand treats it as pausing consent,
         * not just stopping.
         */
        private const val ACTION_STOP = "ru.velsaren.app.STOP_TRACKING"

        /**
         * Lives in the companion, so it outlives each service instance; onDestroy writes
         * expectedStop here, which lets observers see why sharing ended.
         */
        private val state = MutableStateFlow(Sharing.OFF)
        private val ownPoint = MutableStateFlow<GeoPoint?>(null)
        val sharing: StateFlow<Sharing> = state.asStateFlow()
        val recentPoint: StateFlow<GeoPoint?> = ownPoint.asStateFlow()
        /**
         * A missing channel yields null importance, which is not IMPORTANCE_NONE, so only disabled
         * app notifications or a channel the user turned off count as invisible.
         */
        fun visibleNotifications(context: Context): Boolean {
            val manager = NotificationManagerCompat.from(context)
            return manager.areNotificationsEnabled() &&
                (context.getSystemService(NotificationManager::class.java)
                    .getNotificationChannel(CHANNEL)
                    ?.importance != NotificationManager.IMPORTANCE_NONE)
        }
        /**
         * Within this 45 s window, a newer fix is dropped if its accuracy is more than 60 m worse
         * than the last published one.
         */
        private const val ACCURATE_FIX_PREFERENCE_NANOS = 45_000_000_000L
        /**
         * freshFix rejects fixes older than 90 s by elapsed realtime.
         */
        private const val MAX_FIX_AGE_NANOS = 90_000_000_000L
        /**
         * Length of one GPS burst; on API 31+ it is also the request duration.
         */
        private const val GPS_BURST_MILLIS = 25_000L
        private const val NETWORK_INTERVAL_MILLIS = 120_000L
        private const val PROVIDER_CHECK_MILLIS = 15_000L
        private const val CHANNEL = "velsaren_location"
        private const val NOTIFICATION_ID = 101
    }

    /**
     * startedAtMillis is in elapsedRealtime milliseconds, so it compares directly with a fix's
     * elapsedRealtimeNanos / 1 000 000; bestFix holds a copy of the most accurate fix so far.
     */
    private data class GpsBurst(
        val startedAtMillis: Long,
        val bestFix: Location? = null,
    )

    /**
     * Coroutines run on the main thread, and listeners are registered from it (or with
     * mainExecutor), so the mutable fields below are only touched on that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Conflated: while upload is busy retrying, only the newest unread point is kept and older
     * ones are replaced.
     */
    private val fixes = Channel<GeoPoint>(Channel.CONFLATED)
    private lateinit var manager: LocationManager
    private var activeSession: Session? = null
    private var uploadJob: Job? = null
    private var hasProvider = false
    private var networkSubscribed = false
    private var gpsBurst: GpsBurst? = null
    private var lastGpsStartMillis: Long? = null
    /**
     * Starting values 0 and MAX_VALUE let the first fix pass the ordering and accuracy checks in
     * publishFix.
     */
    private var lastFixNanos = 0L
    private var lastFixAccuracy = Float.MAX_VALUE
    /**
     * gpsIntervalMillis sets the gap between burst starts; each published fix replaces this with
     * the result of observe.
     */
    private var cadence = TrackingCadence()
    private val gpsListener = fixListener(::onGpsFix)
    /**
     * Callbacks already queued after removeUpdates are ignored once networkSubscribed is false.
     */
    private val networkListener = fixListener { location ->
        if (networkSubscribed) publishFix(location)
    }
    private val sessions by lazy { SessionStore(this) }
    private val consent by lazy { ChildLocationConsentStore(this) }
    /**
     * Reason for stopping, published to state in onDestroy.
     */
    private var expectedStop: Sharing = Sharing.OFF

    override fun onCreate() {
        super.onCreate()
        manager = getSystemService(LocationManager::class.java)
        // Recreating an existing channel keeps the user's chosen importance, which
        // visibleNotifications then reads.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Передача геопозиции", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Pausing consent makes canShare fail on later starts until consent is ALLOWED again;
            // with no active session, a stored child session is paused instead.
            activeSession?.let { consent.write(it, ChildLocationChoice.PAUSED) }
                ?: sessions.load()?.takeIf { it.member.role == "child" }
                    ?.let { consent.write(it, ChildLocationChoice.PAUSED) }
            stopWith(Sharing.OFF)
            return START_NOT_STICKY
        }
        val session = sessions.load()
        if (session?.member?.role != "child" || !canShare(session)) {
            stopWith(unavailableSharing())
            return START_NOT_STICKY
        }
        // Already running: the same token and origin keep going, while a different session stops
        // the service rather than switching to it.
        if (uploadJob != null) {
            if (activeSession?.token == session.token && activeSession?.origin == session.origin) {
                return START_STICKY
            }
            stopWith(Sharing.OFF)
            return START_NOT_STICKY
        }
        // Foreground must succeed before tracking starts. A SecurityException reports unavailable
        // sharing; an IllegalStateException (including the foreground-start-not-allowed subclass)
        // reports OFF.
        try {
            val notice = notice()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else @Suppress("DEPRECATION") startForeground(NOTIFICATION_ID, notice)
        } catch (e: SecurityException) {
            stopWith(unavailableSharing())
            return START_NOT_STICKY
        } catch (e: IllegalStateException) {
            stopWith(Sharing.OFF)
            return START_NOT_STICKY
        }
        activeSession = session
        state.value = Sharing.WAITING
        uploadJob = scope.launch { upload(session) }
        scope.launch { monitorProviders(session) }
        return if (activeSession === session) START_STICKY else START_NOT_STICKY
    }

    /**
     * The content intent opens MainActivity; the action sends ACTION_STOP back to this service.
     */
    private fun notice(): Notification = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("Рядом · геопозиция включена")
        .setContentText("Телефон пытается передать геопозицию семье")
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(this, 2,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE))
        .addAction(android.R.drawable.ic_media_pause, "Остановить",
            PendingIntent.getService(this, 1,
                Intent(this, javaClass).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE))
        .build()

    /**
     * Rechecked in the provider loop, in publishFix and before each upload attempt, so losing
     * consent, notifications or both location permissions stops sharing.
     */
    private fun canShare(session: Session): Boolean {
        return consent.read(session) == ChildLocationChoice.ALLOWED &&
            visibleNotifications(this) && listOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION).any(::has)
    }
    /**
     * Detects logout or a different session stored since this one started.
     */
    private fun isCurrentSession(session: Session): Boolean {
        val current = sessions.load()
        return current?.token == session.token && current.origin == session.origin
    }

    private fun unavailableSharing() =
        if (visibleNotifications(this)) Sharing.OFF else Sharing.NO_NOTIFICATION

    private fun has(permission: String) = ContextCompat.checkSelfPermission(
        this, permission,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Sleeps until the running burst's end, clamped to 1..15 000 ms, otherwise 15 s. Example:
     * burst started at 100 000 and now is 110 000 gives 115 000 − 110 000 = 5 000 ms.
     */
    @SuppressLint("MissingPermission")
    private suspend fun monitorProviders(session: Session) {
        try {
            while (activeSession === session) {
                if (!canShare(session) || !isCurrentSession(session)) {
                    stopWith(unavailableSharing())
                    return
                }
                val now = SystemClock.elapsedRealtime()
                syncProviders(now)
                val nextWake = gpsBurst?.let { burst ->
                    burst.startedAtMillis + GPS_BURST_MILLIS
                }
                delay(nextWake?.minus(now)?.coerceIn(1L, PROVIDER_CHECK_MILLIS)
                    ?: PROVIDER_CHECK_MILLIS)
            }
        } catch (e: SecurityException) {
            stopWith(unavailableSharing())
        }
    }

    /**
     * Network updates follow provider availability; GPS additionally needs fine permission, and
     * without it any running burst is dropped unpublished.
     */
    @SuppressLint("MissingPermission")
    private fun syncProviders(now: Long) {
        val network = available(LocationManager.NETWORK_PROVIDER)
        if (network != networkSubscribed) {
            if (network) {
                try {
                    manager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        NETWORK_INTERVAL_MILLIS,
                        0f,
                        networkListener,
                    )
                } catch (e: SecurityException) {
                    stopWith(unavailableSharing())
                    return
                }
            } else {
                manager.removeUpdates(networkListener)
            }
            networkSubscribed = network
        }
        val gps = has(Manifest.permission.ACCESS_FINE_LOCATION) &&
            available(LocationManager.GPS_PROVIDER)
        if (gps) {
            syncGpsBurst(now)
        } else {
            finishGpsBurst(useBestFix = false)
        }
        // Either request above may have called stopWith on SecurityException, so state is left as
        // the stop reason.
        if (activeSession == null) return
        // upload reads this to show NO_PROVIDER instead of its own result.
        hasProvider = network || gps
        if (!hasProvider) {
            state.value = Sharing.NO_PROVIDER
        } else {
            if (state.value == Sharing.NO_PROVIDER) state.value = Sharing.WAITING
        }
    }

    /**
     * A running burst is left alone until 25 s have passed, then closed with its best fix; the
     * next burst waits for the cadence interval counted from the previous burst's start. Example:
     * if gpsIntervalMillis returned 60 000 and the last start was 0, now = 40 000 skips and now =
     * 60 000 starts.
     */
    @SuppressLint("MissingPermission")
    private fun syncGpsBurst(now: Long) {
        val burst = gpsBurst
        if (burst != null) {
            if (now - burst.startedAtMillis < GPS_BURST_MILLIS) return
            finishGpsBurst(useBestFix = true)
        }
        val lastStart = lastGpsStartMillis
        if (lastStart != null && now - lastStart < cadence.gpsIntervalMillis(now)) return
        gpsBurst = GpsBurst(startedAtMillis = now)
        lastGpsStartMillis = now
        try {
            // On API 31+, updates every 3 s stop by themselves after the burst duration; the older
            // call has no duration and relies on finishGpsBurst to remove the listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val request = LocationRequest.Builder(3_000L)
                    .setMinUpdateIntervalMillis(3_000L)
                    .setDurationMillis(GPS_BURST_MILLIS)
                    .build()
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    request,
                    mainExecutor,
                    gpsListener,
                )
            } else {
                @Suppress("DEPRECATION")
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    3_000L,
                    0f,
                    gpsListener,
                )
            }
        } catch (e: SecurityException) {
            stopWith(unavailableSharing())
        }
    }

    /**
     * The burst is cleared before updates are removed; its best fix is published only when
     * useBestFix is true.
     */
    private fun finishGpsBurst(useBestFix: Boolean) {
        val burst = gpsBurst ?: return
        gpsBurst = null
        manager.removeUpdates(gpsListener)
        burst.bestFix?.takeIf { useBestFix }?.let(::publishFix)
    }

    /**
     * Only onLocationChanged is used; the other overrides are empty.
     */
    private fun fixListener(onFix: (Location) -> Unit) = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Legacy Android location provider callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }
    /**
     * Requires the provider to exist on the device as well as be enabled.
     */
    private fun available(provider: String) =
        provider in manager.allProviders && manager.isProviderEnabled(provider)

    /**
     * Ignores fixes outside a burst and fixes taken before it began, such as cached ones. It keeps
     * the most accurate fix, with ties going to the later one, and ends the burst early once
     * accuracy is 50 m or better.
     */
    private fun onGpsFix(location: Location) {
        val burst = gpsBurst ?: return
        if (!freshFix(location)) return
        val fixMillis = location.elapsedRealtimeNanos / 1_000_000L
        if (fixMillis < burst.startedAtMillis) return
        val bestFix = burst.bestFix
        if (bestFix == null ||
            location.accuracy <= bestFix.accuracy
        ) {
            gpsBurst = burst.copy(bestFix = Location(location))
        }
        if (location.accuracy <= 50f) {
            finishGpsBurst(useBestFix = true)
        }
    }
    /**
     * Requires a positive, non-future timestamp no older than 90 s, an accuracy of 0..5 000 m and
     * coordinates within range.
     */
    private fun freshFix(location: Location): Boolean {
        val now = SystemClock.elapsedRealtimeNanos()
        return location.elapsedRealtimeNanos in 1..now &&
            now - location.elapsedRealtimeNanos <= MAX_FIX_AGE_NANOS && location.hasAccuracy() &&
            location.accuracy in 0f..5_000f &&
            location.latitude in -90.0..90.0 && location.longitude in -180.0..180.0
    }
    /**
     * Timestamps must strictly increase. Example: with the last fix at 10 m, an 80 m fix 20 s
     * later is dropped (80 > 70), but the same fix 50 s later is published.
     */
    private fun publishFix(location: Location) {
        val session = activeSession ?: return
        if (!canShare(session)) {
            stopWith(unavailableSharing())
            return
        }
        if (!freshFix(location)) return
        val fixNanos = location.elapsedRealtimeNanos
        if (fixNanos <= lastFixNanos) return
        if (fixNanos - lastFixNanos < ACCURATE_FIX_PREFERENCE_NANOS &&
            location.accuracy > lastFixAccuracy + 60f
        ) return
        // Speed is passed on only when its accuracy is unknown or at most 1 m/s.
        val speed = location.speed.takeIf {
            location.hasSpeed() && (!location.hasSpeedAccuracy() ||
                location.speedAccuracyMetersPerSecond <= 1f)
        }
        cadence = cadence.observe(TrackingFix(
            location.latitude,
            location.longitude,
            location.accuracy,
            fixNanos / 1_000_000L,
            speed,
        ))
        lastFixNanos = fixNanos
        lastFixAccuracy = location.accuracy
        // Values outside 0..100 become null on the point.
        val batteryLevel = getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val point = GeoPoint(
            location.latitude, location.longitude,
            location.accuracy.toDouble(),
            batteryLevel.takeIf { it in 0..100 },
            Instant.ofEpochMilli(location.time),
        )
        ownPoint.value = point
        fixes.trySend(point)
    }

    /**
     * Handles one point per received value and skips points over 120 s old by wall clock. Retries
     * wait 3, 6, 12, 24, then 30 s each time, switching to a newer queued point when one has
     * arrived.
     */
    private suspend fun upload(session: Session) {
        val repository = FamilyRepository(Api(session.origin, session.token))
        var active = session
        for (first in fixes) {
            var point = first
            var delayMillis = 3_000L
            while (true) {
                if (point.time.isBefore(Instant.now().minusSeconds(120))) break
                if (activeSession == null || !canShare(active) || !isCurrentSession(active)) {
                    stopWith(unavailableSharing())
                    return
                }
                val sharing = try {
                    repository.upload(point)
                    Sharing.SENT
                } catch (error: ApiError) {
                    // Consent is paused only if the session is still the stored one, so a newer
                    // login is left untouched.
                    if (error.status == 401 || error.status == 403) {
                        if (isCurrentSession(active)) consent.write(active, ChildLocationChoice.PAUSED)
                        stopWith(Sharing.REVOKED)
                        return
                    }
                    // 409 and 422 end the attempt as REJECTED; other statuses, I/O errors and JSON
                    // errors are retried.
                    if (error.status == 409 || error.status == 422) Sharing.REJECTED else Sharing.RETRY
                } catch (e: IOException) {
                    Sharing.RETRY
                } catch (e: JSONException) {
                    Sharing.RETRY
                }
                state.value = if (hasProvider) sharing else Sharing.NO_PROVIDER
                if (sharing != Sharing.RETRY) break
                delay(delayMillis)
                // Retry with the newest queued fix, if one arrived meanwhile
                fixes.tryReceive().getOrNull()?.let { point = it }
                delayMillis = (delayMillis * 2).coerceAtMost(30_000)
            }
            // Reaching here still in RETRY with an aged point means retries ran out of time.
            if (state.value == Sharing.RETRY &&
                point.time.isBefore(Instant.now().minusSeconds(120))) {
                state.value = Sharing.EXPIRED
            }
        }
    }

    /**
     * Clearing activeSession ends the provider loop and makes publishFix ignore fixes; if this is
     * called more than once, the last reason wins.
     */
    private fun stopWith(reason: Sharing) {
        activeSession = null
        expectedStop = reason
        stopSelf()
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Cancelling the channel ends upload's loop; after cleanup, the last recorded reason becomes
     * the shared state.
     */
    override fun onDestroy() {
        manager.removeUpdates(gpsListener)
        manager.removeUpdates(networkListener)
        fixes.cancel()
        scope.cancel()
        ownPoint.value = null
        state.value = expectedStop
        super.onDestroy()
    }
}
