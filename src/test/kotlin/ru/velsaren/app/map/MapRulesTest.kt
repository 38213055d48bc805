/*
 * Tests the family map's pure geometry: which children become markers and how they are flagged,
 * and where the camera is aimed and how far it zooms. It also tests the Web Mercator helpers the
 * focus builds on: projection to the unit square, wrapped x difference, zoom fitting and tile
 * wrapping. A fixed now makes each point's age exact.
 */
package ru.velsaren.app.map

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.velsaren.app.live.Child
import ru.velsaren.app.live.GeoPoint
import ru.velsaren.app.live.Zone

class MapRulesTest {
    private val now = Instant.parse("2026-05-05T10:00:00Z")

    /**
     * Places a child at longitude 37.6 with a point taken age seconds before now.
     */
    private fun child(id: Int, latitude: Double, accuracy: Double = 20.0, age: Long = 0, stale: Boolean = false) =
        Child(id, "Ребёнок $id", GeoPoint(latitude, 37.6, accuracy, 50, now.minusSeconds(age)), stale)

    @Test
    fun markersSkipMissingOrInvalidPointsAndMarkStaleOnes() {
        // Child 3 at latitude 91 and child 4 with no point are dropped. Child 2's point, 301 s
        // old, is stale though its flag is false, while child 5 keeps its stale flag. Only id 2 is
        // selected, and child 5's NaN accuracy becomes 0.
        val markers = familyMapMarkers(
            listOf(
                child(1, 55.7), child(2, 55.8, age = 301), child(3, 91.0), Child(4, "Без точки", null, false),
                child(5, 55.9, accuracy = Double.NaN, stale = true),
            ),
            selectedId = 2, now = now,
        )
        assertEquals(listOf(1, 2, 5), markers.map { it.id })
        assertEquals(listOf(false, true, true), markers.map { it.stale })
        assertEquals(listOf(false, true, false), markers.map { it.selected })
        assertEquals(0.0, markers.last().accuracy, 0.0)
    }

    @Test
    fun focusPrefersTheSelectedThenALoneMarkerThenALoneZone() {
        val markers = familyMapMarkers(listOf(child(1, 55.7, 20.0), child(2, 56.0, 300.0)), null, now)
        // A selected marker with accuracy 20 is centred at zoom 17, and a lone marker with 300 at
        // zoom 13. A lone zone gets zoom 14.5, and nothing at all falls back to (60, 85) at zoom
        // 3.
        assertEquals(FamilyMapFocus(55.7, 37.6, 17f), familyMapFocus(markers.map { it.copy(selected = it.id == 1) }, emptyList()))
        assertEquals(FamilyMapFocus(56.0, 37.6, 13f), familyMapFocus(markers.drop(1), emptyList()))
        val zone = Zone(1, "Дом", 55.0, 37.0, 200)
        assertEquals(FamilyMapFocus(55.0, 37.0, 14.5f), familyMapFocus(emptyList(), listOf(zone)))
        assertEquals(FamilyMapFocus(60.0, 85.0, 3f), familyMapFocus(emptyList(), emptyList()))
        // With two markers and a zone, the centre follows the markers alone: latitude 55.85 lies
        // midway between 55.7 and 56.0, and the zone at 55.0 does not pull it. The zoom is fitZoom
        // over their projections, limited to 16.
        val both = familyMapFocus(markers, listOf(zone))
        assertEquals(55.85, both.latitude, 0.01)
        assertEquals(fitZoom(markers.map { project(it.latitude, it.longitude) }, center(markers.map { project(it.latitude, it.longitude) }), 16).toFloat(), both.zoom)
        // Two zones at the same spot get zoom 15.
        assertEquals(15f, familyMapFocus(emptyList(), listOf(zone, zone.copy(id = 2))).zoom)
    }

    @Test
    fun mercatorProjectsWrapsFitsAndTiles() {
        // (0, 0) lands in the square's middle. Latitude 89 gives y exactly 0 and longitude 180
        // gives x exactly 1, so results stay inside the unit square.
        assertEquals(MapCoordinate(0.5, 0.5), project(0.0, 0.0))
        assertEquals(0.0, project(89.0, -180.0).y, 0.0)
        assertEquals(1.0, project(-89.0, 180.0).x, 0.0)
        // The result is the first argument minus the second, wrapped into [-0.5, 0.5): 0.9 − 0.1 =
        // 0.8 becomes −0.2, and 0.5 − 0.0 = 0.5 becomes −0.5.
        assertEquals(-0.2, wrappedDelta(0.9, 0.1), 1e-9)
        assertEquals(0.2, wrappedDelta(0.1, 0.9), 1e-9)
        assertEquals(-0.5, wrappedDelta(0.5, 0.0), 1e-9)
        // Points at longitude 179 and −179 centre on the seam (x 0 or 1), not in the middle of the
        // map.
        val across = center(listOf(project(0.0, 179.0), project(0.0, -179.0)))
        assertEquals(0.0, wrappedDelta(across.x, 0.0), 1e-9)
        val c = MapCoordinate(0.5, 0.5)
        // A point 0.01 from centre fits at zoom 5 under a limit of 14, and a lower limit of 3
        // wins. A lone point at the centre still gets 5, and a point half a world away in both
        // axes gives 0.
        assertEquals(5, fitZoom(listOf(MapCoordinate(0.51, 0.5)), c, 14))
        assertEquals(3, fitZoom(listOf(MapCoordinate(0.51, 0.5)), c, 3))
        assertEquals(5, fitZoom(listOf(c), c, 14))
        assertEquals(0, fitZoom(listOf(MapCoordinate(0.0, 1.0)), c, 14))
        // At zoom 2 there are four columns, so x −1 wraps to 3 and x 4 to 0, while y outside 0..3
        // gives null.
        assertEquals(Tile(2, 3, 1), tile(2, -1, 1))
        assertEquals(Tile(2, 0, 3), tile(2, 4, 3))
        assertNull(tile(2, 0, 4))
        assertNull(tile(2, 0, -1))
    }
}
