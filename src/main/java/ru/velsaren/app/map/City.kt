/*
 * Holds a map location with an integer rank and a display name as a plain value type.
 */
package ru.velsaren.app.map

internal data class City(
    val location: MapCoordinate,
    val rank: Int,
    val name: String,
)
