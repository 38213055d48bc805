// Stand-in for Yandex MapKit geometry (see stubs/sdk/com/yandex/mapkit/MapKitFactory.kt).
package com.yandex.mapkit.geometry

data class Point(val latitude: Double, val longitude: Double)

/** radius is in metres. */
data class Circle(val center: Point, val radius: Float)
