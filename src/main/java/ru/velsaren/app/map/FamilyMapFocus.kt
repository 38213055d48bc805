/*
 * Tells the map camera where to centre, as latitude and longitude in degrees, and at what zoom
 * level.
 */
package ru.velsaren.app.map

data class FamilyMapFocus(
    val latitude: Double,
    val longitude: Double,
    val zoom: Float,
)
