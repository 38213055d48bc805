/*
 * Holds one timed location fix with accuracy and an optional battery reading.
 */
package ru.velsaren.app.live

import java.time.Instant

data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val battery: Int?,
    val time: Instant,
)
