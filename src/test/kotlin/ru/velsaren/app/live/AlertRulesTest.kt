/*
 * Checks the sound and vibration statuses and the do-not-disturb flag derived by
 * ParentAlertDiagnostics. Each test starts from a ready state and breaks one more setting at a
 * time, so each assertion shows the newest cause winning over those broken before it. For sound
 * the tested order runs from blocked notifications, through a silent channel, a missing sound file
 * and a silent phone, down to muted volume.
 */
package ru.velsaren.app.live

import android.app.NotificationManager
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertRulesTest {
    /**
     * Every input in its allowing state, so ready reports sound as available.
     */
    private val ready = ParentAlertDiagnostics(
        appNotificationsEnabled = true,
        channelImportance = NotificationManager.IMPORTANCE_HIGH,
        channelSound = AlertChannelSound.AVAILABLE,
        ringerMode = AudioManager.RINGER_MODE_NORMAL,
        notificationVolumeMuted = false,
        vibratorPresent = true,
        vibrationPermission = true,
        channelVibrates = true,
        interruptionFilter = NotificationManager.INTERRUPTION_FILTER_ALL,
    )

    @Test
    fun soundReportsTheFirstCauseInOrder() {
        assertEquals(AlertSoundStatus.AVAILABLE, ready.sound)
        // Each copy keeps the earlier faults, so the expected status is the highest-ranking one
        // among them.
        val muted = ready.copy(notificationVolumeMuted = true)
        assertEquals(AlertSoundStatus.VOLUME_MUTED, muted.sound)
        val silent = muted.copy(ringerMode = AudioManager.RINGER_MODE_VIBRATE)
        assertEquals(AlertSoundStatus.PHONE_SILENT, silent.sound)
        val missing = silent.copy(channelSound = AlertChannelSound.UNAVAILABLE)
        assertEquals(AlertSoundStatus.FILE_UNAVAILABLE, missing.sound)
        // Low channel importance and a disabled channel sound both count as a silent channel and
        // outrank the missing file.
        assertEquals(AlertSoundStatus.CHANNEL_SILENT, missing.copy(channelImportance = NotificationManager.IMPORTANCE_LOW).sound)
        assertEquals(AlertSoundStatus.CHANNEL_SILENT, missing.copy(channelSound = AlertChannelSound.DISABLED).sound)
        // A null channel importance counts as blocked notifications, the same as notifications
        // turned off for the app.
        assertEquals(AlertSoundStatus.NOTIFICATIONS_BLOCKED, missing.copy(channelImportance = null).sound)
        assertEquals(AlertSoundStatus.NOTIFICATIONS_BLOCKED, missing.copy(appNotificationsEnabled = false).sound)
    }

    @Test
    fun vibrationReportsTheFirstCauseInOrder() {
        // Vibrate ringer mode still allows vibration; only silent mode reports the phone as
        // silent.
        assertEquals(AlertVibrationStatus.AVAILABLE, ready.copy(ringerMode = AudioManager.RINGER_MODE_VIBRATE).vibration)
        val silent = ready.copy(ringerMode = AudioManager.RINGER_MODE_SILENT)
        assertEquals(AlertVibrationStatus.PHONE_SILENT, silent.vibration)
        val off = silent.copy(channelVibrates = false)
        assertEquals(AlertVibrationStatus.CHANNEL_DISABLED, off.vibration)
        val denied = off.copy(vibrationPermission = false)
        assertEquals(AlertVibrationStatus.NO_PERMISSION, denied.vibration)
        // Both missing hardware and IMPORTANCE_NONE outrank the denied permission; their order
        // against each other is not tested.
        assertEquals(AlertVibrationStatus.NO_HARDWARE, denied.copy(vibratorPresent = false).vibration)
        assertEquals(AlertVibrationStatus.NOTIFICATIONS_BLOCKED, denied.copy(channelImportance = NotificationManager.IMPORTANCE_NONE).vibration)
        // An INTERRUPTION_FILTER_ALL filter means do-not-disturb may not suppress alerts, while
        // PRIORITY means it may.
        assertFalse(ready.doNotDisturbMaySuppress)
        assertTrue(ready.copy(interruptionFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY).doNotDisturbMaySuppress)
    }
}
