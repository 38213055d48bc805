// Stand-in for Yandex MapKit's view (see stubs/sdk/com/yandex/mapkit/MapKitFactory.kt): a plain view that draws no map.
package com.yandex.mapkit.mapview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.yandex.mapkit.map.MapWindow

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val mapWindow = MapWindow(::getWidth, ::getHeight)
    var running = false
        private set
    var destroyed = false
        private set

    fun onStart() {
        check(!destroyed) { "MapView is destroyed" }
        running = true
    }

    fun onStop() {
        running = false
    }

    fun destroy() {
        running = false
        destroyed = true
    }
}
