/*
 * Performs one-time MapKit setup and reference-counts active maps, so the shared instance starts
 * with the first map and stops with the last.
 */
package ru.velsaren.app.map

import android.content.Context

import com.yandex.mapkit.MapKitFactory

internal object MapKitRuntime {
    private var keySet = false
    private var initialized = false
    private var activeMaps = 0

    /**
     * Repeated calls do nothing, and the key and locale are always set before the single
     * initialize call.
     */
    fun initialize(context: Context, key: String) {
        if (!keySet) {
            MapKitFactory.setApiKey(key)
            MapKitFactory.setLocale("ru_RU")
            keySet = true
        }
        if (!initialized) {
            MapKitFactory.initialize(context.applicationContext)
            initialized = true
        }
    }

    /**
     * Only the 0 to 1 transition calls onStart, and each start needs a matching stop to balance
     * the count.
     */
    fun start() {
        if (activeMaps == 0) MapKitFactory.getInstance().onStart()
        activeMaps += 1
    }

    fun stop() {
        activeMaps -= 1
        if (activeMaps == 0) MapKitFactory.getInstance().onStop()
    }
}
