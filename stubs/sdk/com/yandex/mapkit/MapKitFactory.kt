// Stand-in for Yandex MapKit, which no registry serves: the members the app calls, with no tiles or rendering.
package com.yandex.mapkit

import android.content.Context

/** Holds the key and locale and counts the maps that are started. */
object MapKitFactory {
    private var apiKey: String? = null
    private var locale: String? = null
    private var instance: MapKit? = null

    fun setApiKey(key: String) {
        apiKey = key
    }

    fun setLocale(value: String) {
        locale = value
    }

    fun initialize(context: Context) {
        check(!apiKey.isNullOrBlank()) { "MapKit API key is not set" }
        if (instance == null) instance = MapKit()
    }

    fun getInstance(): MapKit = checkNotNull(instance) { "MapKit is not initialized" }
}

class MapKit {
    var started = false
        private set

    fun onStart() {
        started = true
    }

    fun onStop() {
        started = false
    }
}
