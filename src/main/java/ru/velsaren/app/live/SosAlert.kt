/*
 * Immutable value holding one alert's incident id, message text and timestamp.
 */
package ru.velsaren.app.live

import java.time.Instant

data class SosAlert(
    val incidentId: String,
    val message: String,
    val time: Instant,
)
