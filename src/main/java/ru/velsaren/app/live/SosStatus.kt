/*
 * Value pairing an incident id with a Boolean viewed flag.
 */
package ru.velsaren.app.live

data class SosStatus(
    val incidentId: String,
    val viewed: Boolean,
)
