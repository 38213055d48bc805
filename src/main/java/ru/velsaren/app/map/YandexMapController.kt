/*
 * Drives a MapKit view: draws zone circles and family markers in two separate object collections,
 * moves the camera, and pairs the view's lifecycle with MapKitRuntime start and stop calls. update
 * compares its inputs and a CameraRequest with those from the previous call, redraws only a layer
 * whose list changed, and recenters only when the request changes or the followed marker moves off
 * screen. The listeners are held in fields because the map receives them only as WeakReference.
 * Flags make repeated start, stop and release calls no-ops, and after release, start does nothing.
 */
package ru.velsaren.app.map

import android.graphics.Color
import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapLoadedListener
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.map.TextStyle
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import java.lang.ref.WeakReference
import ru.velsaren.app.live.Zone

internal class YandexMapController(
    val view: MapView,
    onLoaded: () -> Unit,
    onSelectChild: (Int) -> Unit,
) {
    private val window: MapWindow = view.mapWindow
    private val map: Map = window.map
    private val zoneLayer: MapObjectCollection = map.mapObjects.addCollection()
    private val markerLayer: MapObjectCollection = map.mapObjects.addCollection()
    /**
     * At most four icons, one per (selected, stale) pair, created on first use.
     */
    private val markerIcons = mutableMapOf<Pair<Boolean, Boolean>, ImageProvider>()
    private var previousFocus: CameraRequest? = null
    private var previousMarkers: List<FamilyMapMarker>? = null
    private var previousZones: List<Zone>? = null
    private var started = false
    private var released = false
    private val mapLoadedListener = MapLoadedListener { onLoaded() }
    private val markerTapListener = MapObjectTapListener { mapObject, _ ->
        val childId = mapObject.userData as? Int
        if (childId != null) onSelectChild(childId)
        // Returning true consumes the tap only for placemarks, which carry an Int id; accuracy
        // circles carry no userData and return false.
        childId != null
    }

    // Пока пользователь двигает карту, его камера не трогается. После нового центра —
    // снова следую за выбранным маркером.
    private var followMarker = true
    /**
     * Only user gestures stop following; moves made by recenter keep it on.
     */
    private val cameraListener = CameraListener { _, _, reason, _ ->
        if (reason == CameraUpdateReason.GESTURES) followMarker = false
    }

    init {
        map.isRotateGesturesEnabled = false
        map.isTiltGesturesEnabled = false
        map.addCameraListener(WeakReference(cameraListener))
        markerLayer.addTapListener(WeakReference(markerTapListener))
        map.setMapLoadedListener(WeakReference(mapLoadedListener))
    }

    fun update(markers: List<FamilyMapMarker>, zones: List<Zone>) {
        // Lists are compared with equals, so an equal new list skips the redraw.
        if (previousZones != zones) {
            zoneLayer.clear()
            for (zone in zones) {
                zoneLayer.addCircle(Circle(mapPoint(zone.latitude, zone.longitude), zone.radius.toFloat())).apply {
                    fillColor = 0x222B9D76
                    strokeColor = 0xFF248261.toInt()
                    strokeWidth = 1.5f
                }
            }
            previousZones = zones
        }
        if (previousMarkers != markers) {
            markerLayer.clear()
            // Unselected markers sort first, so the selected one is added last.
            markers.sortedBy { it.selected }.forEach(::drawMarker)
        }
        // Focus is the selected marker, else the only marker; with two unselected markers it is
        // null and the request frames both ids.
        val focusedMarker = markers.firstOrNull { it.selected }
            ?: markers.singleOrNull()
        // A moving tracked marker leaves this request unchanged, which is why the viewport check
        // below exists.
        val camera = CameraRequest(
            trackedId = focusedMarker?.id,
            markerIds = if (focusedMarker == null) markers.map { it.id }.toSet() else emptySet(),
            zoneIds = if (markers.isEmpty()) zones.map { it.id }.toSet() else emptySet(),
        )
        if (camera != previousFocus || (followMarker && focusedMarker != null && focusedMarker.hasLeftViewport())) {
            recenter(markers, zones)
            previousFocus = camera
        }
        // Stored after the check, because hasLeftViewport compares against the positions from the
        // previous call.
        previousMarkers = markers
    }

    private fun FamilyMapMarker.hasLeftViewport(): Boolean {
        // A new marker, an unchanged position or an unmeasured window counts as still visible; a
        // point with no screen position counts as gone.
        val previous = previousMarkers?.firstOrNull { it.id == id } ?: return false
        if (previous.latitude == latitude && previous.longitude == longitude) return false
        val width = window.width()
        val height = window.height()
        if (width <= 0 || height <= 0) return false
        val screen = window.worldToScreen(mapPoint(latitude, longitude)) ?: return true
        return !isInsideFamilyMapViewport(screen.x, screen.y, width, height)
    }

    fun recenter(markers: List<FamilyMapMarker>, zones: List<Zone>) {
        val focus = familyMapFocus(markers, zones)
        map.move(CameraPosition(mapPoint(focus.latitude, focus.longitude), focus.zoom, 0f, 0f))
        // Following resumes after every recenter, including calls from outside update.
        followMarker = true
    }

    private fun drawMarker(marker: FamilyMapMarker) {
        val point = mapPoint(marker.latitude, marker.longitude)
        // The accuracy circle is drawn only for positive accuracy; stale markers use gray instead
        // of blue.
        if (marker.accuracy > 0.0) {
            markerLayer.addCircle(Circle(point, marker.accuracy.toFloat())).apply {
                fillColor = if (marker.stale) 0x18596579 else 0x222878F0
                strokeColor = if (marker.stale) 0x88596579.toInt() else 0xAA2878F0.toInt()
                strokeWidth = 1.5f
            }
        }
        val icon = markerIcons.getOrPut(marker.selected to marker.stale) {
            markerIcon(view.context, marker.selected, marker.stale)
        }
        markerLayer.addPlacemark().apply {
            geometry = point
            setIcon(icon)
            setText(
                marker.name.take(24),
                TextStyle()
                    .setPlacement(TextStyle.Placement.BOTTOM)
                    .setSize(if (marker.selected) 14f else 12f)
                    .setColor(0xFF17243A.toInt())
                    .setOutlineColor(Color.WHITE)
                    .setOutlineWidth(2f)
                    .setOffset(4f),
            )
            zIndex = if (marker.selected) 2f else 1f
            // The tap listener reads this id back and passes it to onSelectChild.
            userData = marker.id
        }
    }

    fun start() {
        if (started || released) return
        MapKitRuntime.start()
        try {
            view.onStart()
            started = true
        } catch (e: Throwable) {
            // Undoes the runtime start above, so a failed onStart leaves the runtime start and
            // stop calls balanced.
            if (!started) MapKitRuntime.stop()
            throw e
        }
    }

    fun stop() {
        if (!started) return
        // Cleared first, so even if onStop throws the controller counts as stopped and the finally
        // still stops the runtime.
        started = false
        try {
            view.onStop()
        } finally {
            MapKitRuntime.stop()
        }
    }

    fun release() {
        if (released) return
        released = true
        try {
            stop()
        } finally {
            // The view is destroyed even if stop throws.
            view.destroy()
        }
    }

    /**
     * Data class equality lets update detect a change in the camera target with !=.
     */
    private data class CameraRequest(
        val trackedId: Int?,
        val markerIds: Set<Int>,
        val zoneIds: Set<Int>,
    )
}
