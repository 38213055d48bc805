/*
 * Immutable marker data: identity, label, coordinates, accuracy, plus staleness and selection
 * flags.
 */
package ru.velsaren.app.map

data class FamilyMapMarker(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val stale: Boolean,
    val selected: Boolean,
)
