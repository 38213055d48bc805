/*
 * Shows the detailed family map inside Compose by wrapping MapKit's MapView in an AndroidView and
 * handing it to a YandexMapController, which is given the current markers and zones on every
 * update pass. The controller is held in Compose state so that a DisposableEffect can start and
 * stop it with the screen's lifecycle and release it when the composable leaves or the controller
 * changes. A failure while building or driving the map calls onUnavailable instead of propagating.
 */
package ru.velsaren.app.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import ru.velsaren.app.R
import ru.velsaren.app.live.Zone

/** The detailed map: MapKit's view, started and stopped with the screen, fed the markers and zones. */
@Composable
internal fun YandexFamilyMap(
    key: String,
    markers: List<FamilyMapMarker>,
    zones: List<Zone>,
    onSelectChild: ((Int) -> Unit)?,
    mapHeight: Dp,
    onUnavailable: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read through rememberUpdatedState so the click handler, captured once in the factory, calls
    // the latest onSelectChild and not the one from the first composition.
    val select by rememberUpdatedState(onSelectChild)
    var controller by remember { mutableStateOf<YandexMapController?>(null) }
    AndroidView(
        modifier = Modifier.fillMaxWidth().height(mapHeight),
        factory = { context ->
            try {
                // The runtime is initialized before the layout is inflated; a throw here, or from
                // the MapView cast below, lands in the catch.
                MapKitRuntime.initialize(context, key)
                val view = LayoutInflater.from(context).inflate(R.layout.family_yandex_map, null) as MapView
                YandexMapController(view, onLoaded = {}, onSelectChild = { select?.invoke(it) })
                    .also { controller = it }.view
            } catch (e: Throwable) {
                // On failure a plain empty View takes the map's place, and controller stays null,
                // so update does nothing.
                onUnavailable()
                View(context)
            }
        },
        update = { controller?.update(markers, zones) },
    )
    // Keyed on controller too: the factory sets it after the first composition, so the effect
    // reruns with the real controller, and the earlier effect's onDispose releases only the one it
    // captured, null at first.
    DisposableEffect(lifecycle, controller) {
        val current = controller
        val observer = LifecycleEventObserver { _, event ->
            try {
                if (event == Lifecycle.Event.ON_START) current?.start()
                if (event == Lifecycle.Event.ON_STOP) current?.stop()
            } catch (e: Throwable) {
                onUnavailable()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            // The observer is removed before release, so no later ON_START reaches a released
            // controller.
            lifecycle.removeObserver(observer)
            current?.release()
        }
    }
}

/** A round marker: blue, grey when stale, larger with a white ring when selected. */
internal fun markerIcon(context: Context, selected: Boolean, stale: Boolean): ImageProvider {
    val density = context.resources.displayMetrics.density
    // At density 2.0 an unselected marker is 36 px and a selected one 52 px; the floor of 1 keeps
    // createBitmap from getting a zero size.
    val size = ((if (selected) 26 else 18) * density).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = android.graphics.Color.WHITE
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = if (stale) 0xFF596579.toInt() else 0xFF2878F0.toInt()
    // The coloured disc's radius is 2 dp smaller than the white one, so a white rim 2 dp wide (4
    // px at density 2.0) shows around it.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint)
    return ImageProvider.fromBitmap(bitmap)
}

internal fun mapPoint(latitude: Double, longitude: Double) = Point(latitude, longitude)
