/*
 * Collects notification settings and derives whether an alert can sound or vibrate, or why not.
 * Each status is a when chain whose first matching branch wins, so the earliest blocking reason is
 * the one reported.
 */
package ru.velsaren.app.live

import android.app.NotificationManager
import android.media.AudioManager

data class ParentAlertDiagnostics(
    val appNotificationsEnabled: Boolean,
    val channelImportance: Int?,
    val channelSound: AlertChannelSound,
    val ringerMode: Int,
    val notificationVolumeMuted: Boolean,
    val vibratorPresent: Boolean,
    val vibrationPermission: Boolean,
    val channelVibrates: Boolean,
    val interruptionFilter: Int,
) {
    /**
     * A null importance counts as disabled.
     */
    val channelEnabled: Boolean get() = (channelImportance ?: 0) > NotificationManager.IMPORTANCE_NONE
    val canPost: Boolean get() = appNotificationsEnabled && channelEnabled

    /**
     * A null importance also counts as silent; for example, a low-importance channel makes no
     * sound even if it has a sound set.
     */
    private val isSilentChannel: Boolean
        get() = (channelImportance ?: NotificationManager.IMPORTANCE_NONE) < NotificationManager.IMPORTANCE_DEFAULT

    val sound: AlertSoundStatus get() = when {
        !canPost -> AlertSoundStatus.NOTIFICATIONS_BLOCKED
        isSilentChannel || channelSound == AlertChannelSound.DISABLED -> AlertSoundStatus.CHANNEL_SILENT
        channelSound == AlertChannelSound.UNAVAILABLE -> AlertSoundStatus.FILE_UNAVAILABLE
        // Vibrate-only ringer mode reports PHONE_SILENT here, but vibration below still reports
        // AVAILABLE in that mode.
        ringerMode != AudioManager.RINGER_MODE_NORMAL -> AlertSoundStatus.PHONE_SILENT
        notificationVolumeMuted -> AlertSoundStatus.VOLUME_MUTED
        else -> AlertSoundStatus.AVAILABLE
    }

    /**
     * Missing hardware outranks missing permission, which outranks channel settings.
     */
    val vibration: AlertVibrationStatus get() = when {
        !canPost -> AlertVibrationStatus.NOTIFICATIONS_BLOCKED
        !vibratorPresent -> AlertVibrationStatus.NO_HARDWARE
        !vibrationPermission -> AlertVibrationStatus.NO_PERMISSION
        isSilentChannel || !channelVibrates -> AlertVibrationStatus.CHANNEL_DISABLED
        // Only fully silent ringer mode blocks vibration here.
        ringerMode == AudioManager.RINGER_MODE_SILENT -> AlertVibrationStatus.PHONE_SILENT
        else -> AlertVibrationStatus.AVAILABLE
    }

    // Фильтры прерываний 2..4: приоритетные, никакие, только будильники.
    val doNotDisturbMaySuppress: Boolean get() = interruptionFilter in
        NotificationManager.INTERRUPTION_FILTER_PRIORITY..NotificationManager.INTERRUPTION_FILTER_ALARMS
}
