// Stand-in for Yandex MapKit's image source (see stubs/sdk/com/yandex/mapkit/MapKitFactory.kt).
package com.yandex.runtime.image

import android.graphics.Bitmap

class ImageProvider private constructor(val image: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = ImageProvider(bitmap)
    }
}
