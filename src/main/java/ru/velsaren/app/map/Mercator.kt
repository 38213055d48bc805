/*
 * Projects latitude and longitude into normalized Web Mercator coordinates, then derives a view
 * centre, a fitting zoom and wrapped tile addresses from them, treating x as circular across the
 * antimeridian.
 */
package ru.velsaren.app.map

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

// Web Mercator projection to normalized [0, 1] map coordinates.
fun project(latitude: Double, longitude: Double): MapCoordinate {
    // Clamping to the Mercator latitude limit keeps tan finite, and latitude 0 gives y 0.5.
    val lat = latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
    return MapCoordinate(
        x = (longitude + 180.0) / 360.0,
        y = ((1.0 - (asinh(tan(lat)) / PI)) / 2.0).coerceIn(0.0, 1.0),
    )
}

// Signed horizontal distance, wrapped around the antimeridian.
fun wrappedDelta(x: Double, anchor: Double): Double {
    val delta = x - anchor
    // Subtracting the nearest integer keeps the result in [-0.5, 0.5): x 0.9 with anchor 0.1 gives
    // 0.8 - 1 = -0.2.
    return delta - floor(0.5 + delta)
}

fun center(points: List<MapCoordinate>): MapCoordinate {
    if (points.isEmpty()) return project(60.0, 85.0)
    val anchor = points.first().x
    // Averaging wrapped offsets from the first x keeps points on both sides of the antimeridian
    // together; the next line wraps the mean into [0, 1).
    val averageX = anchor + points.map { wrappedDelta(it.x, anchor) }.average()
    return MapCoordinate(
        x = averageX - floor(averageX),
        y = points.map { it.y }.average(),
    )
}

fun fitZoom(points: List<MapCoordinate>, center: MapCoordinate, maxZoom: Int): Int {
    val span = points.maxOfOrNull { point ->
        maxOf(abs(wrappedDelta(point.x, center.x)), abs(point.y - center.y))
    } ?: 0.0
    if (span == 0.0) return min(5, maxZoom)
    // A span of 0.01 gives log2(34), about 5.09, so zoom 5.
    return floor(log2(0.34 / span)).toInt().coerceIn(0, maxZoom)
}

fun tile(z: Int, x: Int, y: Int): Tile? {
    val count = 1 shl z
    // Rows outside the grid return null, while columns wrap.
    if (y !in 0 until count) return null
    return Tile(z, Math.floorMod(x, count), y)
}
