// Stand-in for Yandex MapKit's map objects (see stubs/sdk/com/yandex/mapkit/MapKitFactory.kt): they hold what the
// app sets on them; nothing is drawn.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider
import java.lang.ref.WeakReference
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

data class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

enum class CameraUpdateReason { GESTURES, APPLICATION }

fun interface CameraListener {
    fun onCameraPositionChanged(map: Map, position: CameraPosition, reason: CameraUpdateReason, finished: Boolean)
}

class MapLoadStatistics

fun interface MapLoadedListener {
    fun onMapLoaded(statistics: MapLoadStatistics)
}

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

open class MapObject {
    var userData: Any? = null
}

class CircleMapObject(val geometry: Circle) : MapObject() {
    var fillColor = 0
    var strokeColor = 0
    var strokeWidth = 0f
}

class PlacemarkMapObject : MapObject() {
    var geometry = Point(0.0, 0.0)
    var zIndex = 0f
    var icon: ImageProvider? = null
        private set
    var text: String? = null
        private set

    fun setIcon(image: ImageProvider) {
        icon = image
    }

    fun setText(value: String, style: TextStyle) {
        text = value
    }
}

class TextStyle {
    enum class Placement { CENTER, BOTTOM, TOP, LEFT, RIGHT }

    var placement = Placement.CENTER
        private set

    fun setPlacement(value: Placement) = apply { placement = value }
    /**
     * Size, colour, outline and offset are dropped and only placement is kept, whereas MapKit
     * applies each of them to the label.
     */
    fun setSize(value: Float) = this
    fun setColor(value: Int) = this
    fun setOutlineColor(value: Int) = this
    fun setOutlineWidth(value: Float) = this
    fun setOffset(value: Float) = this
}

class MapObjectCollection : MapObject() {
    val children = mutableListOf<MapObject>()
    private val tapListeners = mutableListOf<WeakReference<MapObjectTapListener>>()

    fun addCollection() = MapObjectCollection().also { children += it }
    fun addCircle(circle: Circle) = CircleMapObject(circle).also { children += it }
    fun addPlacemark() = PlacemarkMapObject().also { children += it }

    fun clear() = children.clear()

    fun addTapListener(listener: WeakReference<MapObjectTapListener>) {
        tapListeners += listener
    }

    /** What a tap on [target] would do: the first listener that handles it wins. */
    fun tap(target: MapObject, point: Point): Boolean =
        tapListeners.any { it.get()?.onMapObjectTap(target, point) == true }
}

class Map {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    val mapObjects = MapObjectCollection()
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 1f, 0f, 0f)
        private set
    private val cameraListeners = mutableListOf<WeakReference<CameraListener>>()
    private var loadedListener: WeakReference<MapLoadedListener>? = null

    fun addCameraListener(listener: WeakReference<CameraListener>) {
        cameraListeners += listener
    }

    fun setMapLoadedListener(listener: WeakReference<MapLoadedListener>) {
        loadedListener = listener
    }

    fun move(position: CameraPosition) = moveBy(position, CameraUpdateReason.APPLICATION)

    /** Moves the camera as a gesture or the app would, telling the camera listeners. */
    fun moveBy(position: CameraPosition, reason: CameraUpdateReason) {
        cameraPosition = position
        cameraListeners.forEach { it.get()?.onCameraPositionChanged(this, position, reason, true) }
        // onMapLoaded fires on the first camera move after the listener is set, and only once. In
        // MapKit it reports that the map has finished loading, regardless of camera moves.
        loadedListener?.get()?.onMapLoaded(MapLoadStatistics())
        loadedListener = null
    }
}

data class ScreenPoint(val x: Float, val y: Float)

/** The map's window: Web Mercator pixels of 256 per tile around the camera target. */
class MapWindow(private val widthPx: () -> Int, private val heightPx: () -> Int) {
    val map = Map()

    fun width() = widthPx()
    fun height() = heightPx()

    fun worldToScreen(point: Point): ScreenPoint? {
        val camera = map.cameraPosition
        val scale = 256.0 * 2.0.pow(camera.zoom.toDouble())
        val x = (mercatorX(point) - mercatorX(camera.target)) * scale + width() / 2.0
        val y = (mercatorY(point) - mercatorY(camera.target)) * scale + height() / 2.0
        return if (x.isFinite() && y.isFinite()) ScreenPoint(x.toFloat(), y.toFloat()) else null
    }

    private fun mercatorX(point: Point) = (point.longitude + 180.0) / 360.0
    private fun mercatorY(point: Point) =
        (1.0 - ln(tan(PI / 4 + Math.toRadians(point.latitude) / 2)) / PI) / 2.0
}
