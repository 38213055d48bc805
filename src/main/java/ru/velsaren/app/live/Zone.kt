/*
 * Immutable zone record: integer id, name, a latitude/longitude point and integer radius.
 */
package ru.velsaren.app.live

data class Zone(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Int,
)
