/*
 * Turns live child positions and zones into map markers, filtered zones and an initial camera
 * focus. It also tests whether a screen point lies inside the inner part of the viewport. Markers
 * are built first, then passed with the zones to familyMapFocus. That function prefers a selected
 * or lone marker and otherwise fits all projected points.
 */
package ru.velsaren.app.map

import java.time.Instant
import kotlin.math.atan
import kotlin.math.min
import kotlin.math.sinh

import ru.velsaren.app.live.Child
import ru.velsaren.app.live.Zone

fun familyMapMarkers(
    children: List<Child>,
    selectedId: Int?,
    now: Instant,
): List<FamilyMapMarker> {
    // Points recorded more than five minutes before now count as stale, even when the child itself
    // is not flagged stale.
    val staleBefore = now.minusSeconds(300)
    return children.mapNotNull { child ->
        val point = child.point ?: return@mapNotNull null
        if (!validCoordinates(point.latitude, point.longitude)) return@mapNotNull null
        // Accuracy that is NaN, infinite or not positive becomes 0.0, which detailZoom maps to
        // zoom 15.
        FamilyMapMarker(
            id = child.id,
            name = child.name,
            latitude = point.latitude,
            longitude = point.longitude,
            accuracy = point.accuracy.takeIf { it.isFinite() && it > 0.0 } ?: 0.0,
            stale = child.stale || point.time.isBefore(staleBefore),
            selected = child.id == selectedId,
        )
    }
}

fun familyMapZones(
    zones: List<Zone>,
): List<Zone> = zones.filter {
    // A zone needs in-range coordinates and a positive radius.
    validCoordinates(it.latitude, it.longitude) && it.radius > 0
}

fun familyMapFocus(
    markers: List<FamilyMapMarker>,
    zones: List<Zone>,
): FamilyMapFocus {
    // The order is: selected marker, then the only marker, then the only zone when there are no
    // markers, then a fit over all points.
    markers.firstOrNull { it.selected }?.let {
        return FamilyMapFocus(it.latitude, it.longitude, detailZoom(it.accuracy))
    }
    markers.singleOrNull()?.let {
        return FamilyMapFocus(it.latitude, it.longitude, detailZoom(it.accuracy))
    }

    if (markers.isEmpty()) {
        zones.singleOrNull()?.let {
            return FamilyMapFocus(it.latitude, it.longitude, detailZoom(it.radius.toDouble()))
        }
    }

    // Zones are fitted only when there are no markers.
    val points = if (markers.isEmpty()) {
        zones.map { project(it.latitude, it.longitude) }
    } else {
        markers.map { project(it.latitude, it.longitude) }
    }
    // With no markers and no zones, a fixed fallback centre at zoom 3 is used.
    if (points.isEmpty()) return FamilyMapFocus(60.0, 85.0, 3f)
    val center = center(points)
    // Inverse Web Mercator projection of the normalized center back to degrees.
    val latitude = atan(sinh((1 - 2 * center.y) * Math.PI)) * 180.0 / Math.PI
    val longitude = center.x * 360.0 - 180.0
    // When every point is identical there is no span to fit, so zoom 15 is used.
    val zoom = if (points.distinct().size == 1) 15f else
        fitZoom(points, center, maxZoom = 16).toFloat()
    return FamilyMapFocus(latitude, longitude, zoom)
}

fun isInsideFamilyMapViewport(
    x: Float,
    y: Float,
    width: Int,
    height: Int,
): Boolean {
    // The margin is one eighth of the shorter side. For example, 800x400 gives 50, so x must lie
    // in 50..750 and y in 50..350.
    val margin = min(width, height) * 0.125f
    return x in margin..(width - margin) && y in margin..(height - margin)
}

private fun detailZoom(accuracy: Double): Float =
    when {
        // A smaller radius gives a closer zoom. For example, 80 falls into the 100.0 branch and
        // yields 16.
        accuracy == 0.0 -> 15f
        accuracy <= 25.0 -> 17f
        accuracy <= 100.0 -> 16f
        accuracy <= 250.0 -> 14.5f
        accuracy <= 750.0 -> 13f
        else -> 11f
    }

/**
 * Bounds are inclusive, and NaN fails these range checks.
 */
private fun validCoordinates(latitude: Double, longitude: Double) =
    latitude in -90.0..90.0 && longitude in -180.0..180.0
