/*
 * One position sample: coordinates, accuracy in metres, elapsed-time millis and optional speed.
 */
package ru.velsaren.app.live

data class TrackingFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val elapsedMillis: Long,
    val speedMetersPerSecond: Float?,
)
