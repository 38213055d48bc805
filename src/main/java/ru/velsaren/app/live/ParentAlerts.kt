/*
 * Posts SOS siren notifications for a signed-in parent, one per incident with the incident id as
 * the notification tag, plus a separate short-lived local test notice. The methods that post or
 * cancel all run under one lock held in the companion object, so every instance in the process is
 * serialized, and the test debounce deadline is shared the same way. update reconciles the shade
 * against a fetched inbox, show posts a single alert, and dismiss records one incident and cancels
 * it. A SharedPreferences file records posted or dismissed incidents, so an incident is not posted
 * again while its record is kept. ensureChannel lazily creates the siren channel, and canPost and
 * diagnostics report whether a notice can be posted and heard.
 */
package ru.velsaren.app.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.io.IOException
import java.time.Instant

import ru.velsaren.app.MainActivity
import ru.velsaren.app.R
import ru.velsaren.app.push.isFreshSos

class ParentAlerts(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * Keys are incident ids and values are epoch millis of posting or dismissal; remember prunes
     * entries older than ten minutes.
     */
    private val posted = context.getSharedPreferences("velsaren_sos_notices", Context.MODE_PRIVATE)
    private val sessions = SessionStore(context)

    /**
     * Cancels by each notice's own tag, so every incident and the test notice go. The posted
     * record is left alone, so cleared incidents stay suppressed until pruned.
     */
    fun clear() = synchronized(lock) {
        // Removes both remote SOS and local-test notices.
        manager.activeNotifications.filter {
            it.id == NOTIFICATION_ID || it.id == TEST_NOTIFICATION_ID
        }.forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Creates the channel as a side effect. Returns false if the channel is missing, the user set
     * it to IMPORTANCE_NONE, or app-level notifications are off.
     */
    fun canPost(): Boolean =
        ensureChannel()?.importance?.let { it > NotificationManager.IMPORTANCE_NONE } == true &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun diagnostics(): ParentAlertDiagnostics {
        val channel = ensureChannel()
        // Audio levels are read at call time.
        val audio = context.getSystemService(AudioManager::class.java)
        // Null or empty means the channel is silent. The app's own siren URI is probed by opening
        // the raw resource. Any other URI, such as a sound the user picked, is reported available
        // without probing.
        val channelSound = when (val sound = channel?.sound) {
            null, Uri.EMPTY -> AlertChannelSound.DISABLED
            soundUri() -> try {
                context.contentResolver.openAssetFileDescriptor(sound, "r")
                    ?.use { AlertChannelSound.AVAILABLE }
                    ?: AlertChannelSound.UNAVAILABLE
            } catch (e: IOException) {
                AlertChannelSound.UNAVAILABLE
            } catch (e: SecurityException) {
                AlertChannelSound.UNAVAILABLE
            }
            else -> AlertChannelSound.AVAILABLE
        }
        return ParentAlertDiagnostics(
            appNotificationsEnabled = NotificationManagerCompat.from(context)
                .areNotificationsEnabled(),
            channelImportance = channel?.importance,
            channelSound = channelSound,
            ringerMode = audio.ringerMode,
            notificationVolumeMuted = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 ||
                audio.isStreamMute(AudioManager.STREAM_NOTIFICATION),
            vibratorPresent = hasVibrator(),
            vibrationPermission = context.checkSelfPermission(android.Manifest.permission.VIBRATE) ==
                PackageManager.PERMISSION_GRANTED,
            channelVibrates = channel?.shouldVibrate() == true,
            interruptionFilter = manager.currentInterruptionFilter,
        )
    }

    fun postTest(): ParentAlertTestResult = synchronized(lock) {
        // The checks run in order: parent role, then posting allowed, then debounce. A blocked
        // attempt never advances nextTestAt, so retrying is not delayed.
        if (sessions.load()?.member?.role != "parent") return ParentAlertTestResult.NO_PARENT
        if (!canPost()) return ParentAlertTestResult.BLOCKED
        val now = SystemClock.elapsedRealtime()
        // Repeated tests within the debounce interval are rejected.
        if (now < nextTestAt) return ParentAlertTestResult.TOO_SOON
        val notice = noticeBuilder()
            .setContentTitle("Рядом · проверка сирены SOS")
            .setContentText("Тестовое уведомление на этом телефоне.")
            // The local test notice disappears after 15 seconds.
            .setTimeoutAfter(15_000L)
            .build()
        if (!notify(TEST_TAG, TEST_NOTIFICATION_ID, notice)) return@synchronized ParentAlertTestResult.BLOCKED
        // Uses the monotonic since-boot clock. For example, a post at 10_000 ms makes any attempt
        // before 14_000 ms return TOO_SOON.
        nextTestAt = now + 4_000
        ParentAlertTestResult.POSTED
    }

    private fun ensureChannel(): NotificationChannel? {
        // An existing channel is returned as is. Once a channel exists, the user controls its
        // sound and vibration, so edits below only affect a channel with a new CHANNEL_ID.
        var channel = manager.getNotificationChannel(CHANNEL_ID)
        if (channel != null) return channel
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        channel = NotificationChannel(CHANNEL_ID, "Сирена SOS", NotificationManager.IMPORTANCE_HIGH)
        // Details stay off the public lock screen.
        channel.description = "Семейные сигналы SOS"
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.setSound(soundUri(), audio)
        // Delay 0, then buzz 400 ms, pause 200, buzz 400, pause 200, buzz 600.
        channel.vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
        manager.createNotificationChannel(channel)
        // Returns the system's stored copy rather than the local object.
        return manager.getNotificationChannel(CHANNEL_ID)
    }

    private fun soundUri(): Uri {
        val resourceId = R.raw.velsaren_sos_siren
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.packageName)
            .appendPath(context.resources.getResourceTypeName(resourceId))
            .appendPath(context.resources.getResourceEntryName(resourceId))
            .build()
    }

    /**
     * API 31 and later ask VibratorManager for its default vibrator, older releases use the
     * Vibrator service. A missing service yields false.
     */
    private fun hasVibrator(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(VibratorManager::class.java)
            manager?.defaultVibrator?.hasVibrator() == true
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)?.hasVibrator() == true
        }

    /**
     * For example, if the request starts at T and a push posts incident X at T+1 s, X is kept even
     * though the inbox lacks it. Only NOTIFICATION_ID notices are touched, so the test notice
     * survives.
     */
    fun update(session: Session, inbox: List<SosAlert>, requestedAt: Instant): Unit = synchronized(lock) {
        if (!isCurrentParent(session)) return
        val remote = inbox.map { it.incidentId }.toSet()
        // Notices posted after the request started are kept even if the inbox lacks them.
        manager.activeNotifications
            .filter {
                it.id == NOTIFICATION_ID &&
                    it.postTime < requestedAt.toEpochMilli() &&
                    it.tag !in remote
            }
            .forEach { manager.cancel(it.tag, NOTIFICATION_ID) }
        // postOnce skips stale, already recorded or blocked alerts, so reposting the whole inbox
        // on each update is harmless.
        inbox.forEach { postOnce(it) }
    }

    /**
     * Uses the same session gate as update, so an alert fetched under an old or signed-out session
     * is dropped.
     */
    fun show(session: Session, alert: SosAlert) = synchronized(lock) {
        if (isCurrentParent(session)) postOnce(alert)
    }

    /**
     * Records the incident before cancelling, so a later update or show will not post it again.
     * This path has no session check.
     */
    fun dismiss(id: String) = synchronized(lock) {
        remember(id, Instant.now())
        manager.cancel(id, NOTIFICATION_ID)
    }

    /**
     * Matches origin and token against the stored session, so a caller holding a replaced session
     * cannot post.
     */
    private fun isCurrentParent(session: Session): Boolean {
        val current = sessions.load()
        return current?.member?.role == "parent" &&
            current.origin == session.origin &&
            current.token == session.token
    }

    /**
     * The incident is recorded only after notify succeeds, so a failed post can be retried on the
     * next update or show.
     */
    private fun postOnce(alert: SosAlert) {
        val now = Instant.now()
        if (!isFreshSos(alert.time, now)) return
        if (posted.contains(alert.incidentId)) return
        // A blocked attempt must leave the SOS eligible for replay while it remains fresh.
        if (!canPost()) return
        // A fixed request code and an identical intent mean all SOS notices share one
        // PendingIntent. Tapping any of them opens MainActivity with OPEN_SOS_ACTION, reusing an
        // existing instance through CLEAR_TOP and SINGLE_TOP.
        val open = PendingIntent.getActivity(
            context,
            3,
            Intent(context, MainActivity::class.java)
                .setAction(OPEN_SOS_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notice = noticeBuilder()
            .setContentTitle("Рядом · семейный сигнал SOS")
            .setContentText("Откройте «Рядом», чтобы прочитать сигнал.")
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
        if (notify(alert.incidentId, NOTIFICATION_ID, notice)) remember(alert.incidentId, now)
    }

    /**
     * Shared base for SOS and test notices. Auto-cancel removes a notice when it is tapped.
     */
    private fun noticeBuilder() =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)
            // Matches the channel's lock-screen visibility.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)

    @Suppress("MissingPermission") // areNotificationsEnabled() runs immediately before every post.
    private fun notify(tag: String, id: Int, notice: Notification): Boolean =
        try {
            manager.notify(tag, id, notice)
            true
        } catch (e: SecurityException) {
            false
        }

    private fun remember(incidentId: String, now: Instant) {
        val edit = posted.edit()
        // For example, at now = 1_000_000_000 ms the cutoff is 999_400_000, and every Long entry
        // below it is removed in the same edit. Non-Long values are kept.
        val cutoff = now.minusSeconds(600L).toEpochMilli()
        posted.all.forEach { (key, value) ->
            if (value is Long && value < cutoff) edit.remove(key)
        }
        // apply writes to disk asynchronously, but the in-memory map is updated at once, so the
        // next contains check already sees the id.
        edit.putLong(incidentId, now.toEpochMilli()).apply()
    }

    companion object {
        const val CHANNEL_ID = "velsaren_sos_siren_v1"
        const val OPEN_SOS_ACTION = "ru.velsaren.app.action.OPEN_SOS"
        private const val NOTIFICATION_ID = 102
        private const val TEST_NOTIFICATION_ID = 103
        private const val TEST_TAG = "local_sos_test"
        /**
         * Held in the companion object so separate ParentAlerts instances share it.
         */
        private val lock = Any()
        /**
         * Guarded by lock and process-wide. It restarts at 0 with the process, so the first test
         * after a restart is never TOO_SOON.
         */
        private var nextTestAt = 0L
    }
}
