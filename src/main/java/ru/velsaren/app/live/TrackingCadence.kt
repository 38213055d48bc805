/*
 * Chooses a GPS polling interval by checking whether accepted fixes stay near one anchor fix.
 * observe returns a new state rather than mutating, so callers must keep its result;
 * gpsIntervalMillis reads the anchor and the last accepted fix time.
 */
package ru.velsaren.app.live

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

data class TrackingCadence(
    private val anchor: TrackingFix? = null,
    private val lastTrustedFixMillis: Long? = null,
) {
    fun observe(fix: TrackingFix): TrackingCadence {
        // Fixes with an accuracy worse than 50 m are ignored.
        if (fix.accuracyMeters !in 0f..50f) return this
        val lastTrusted = lastTrustedFixMillis
        // Out-of-order or duplicate timestamps are dropped, leaving the state unchanged.
        if (lastTrusted != null && fix.elapsedMillis <= lastTrusted) return this
        val moving = (fix.speedMetersPerSecond ?: 0f) >= 1.5f
        val current = anchor
        // Any true condition restarts the anchor at this fix; null speed counts as stationary, and
        // a NaN distance counts as moved.
        val stillUncertain = current == null ||
            lastTrusted == null ||
            fix.elapsedMillis - lastTrusted > TRUSTED_FIX_WINDOW_MILLIS ||
            moving ||
            !(distanceMeters(current, fix) <= max(
                35.0,
                (current.accuracyMeters + fix.accuracyMeters).toDouble(),
            ))
        // The accepted fix time always advances, even when the anchor is kept.
        return TrackingCadence(
            anchor = if (stillUncertain) fix else current,
            lastTrustedFixMillis = fix.elapsedMillis,
        )
    }

    fun gpsIntervalMillis(nowMillis: Long): Long {
        val last = lastTrustedFixMillis
        val current = anchor
        // Example: anchor at 0 ms, last fix at 100 000; at now 200 000 both checks pass, giving
        // 120 000; at 260 000 the gap exceeds 150 000, giving 45 000.
        return if (
            last != null &&
            current != null &&
            last - current.elapsedMillis >= STATIONARY_CONFIRMATION_MILLIS &&
            nowMillis - last in 0..TRUSTED_FIX_WINDOW_MILLIS
        ) {
            STATIONARY_INTERVAL_MILLIS
        } else {
            NORMAL_INTERVAL_MILLIS
        }
    }

    // Haversine distance; 12 742 000 m is the Earth's mean diameter.
    private fun distanceMeters(a: TrackingFix, b: TrackingFix): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val sinLat = sin(dLat / 2)
        val sinLon = sin(dLon / 2)
        val h = sinLat * sinLat + cos(lat1) * cos(lat2) * sinLon * sinLon
        // Clamping h keeps rounding error from pushing asin outside its domain.
        return 12_742_000 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    private companion object {
        const val NORMAL_INTERVAL_MILLIS = 45_000L
        const val STATIONARY_INTERVAL_MILLIS = 120_000L
        const val STATIONARY_CONFIRMATION_MILLIS = 90_000L
        const val TRUSTED_FIX_WINDOW_MILLIS = 150_000L
    }
}
