/*
 * Draws a family map of children's positions and circular zones, with two modes: a detailed Yandex
 * map when a map key is configured and tiles are allowed, and a self-drawn overview map otherwise.
 * The overview projects latitude and longitude into world units with project, then multiplies by a
 * per-zoom scale to get pixels relative to a focus point at the view centre. Its land outline and
 * city labels are parsed from JSON assets off the main thread. Raster tiles, when a tile origin is
 * set, are loaded for the view and drawn over the land, and city labels appear only when no tiles
 * are shown. Zones are drawn on the canvas, and markers are laid over it as clickable text chips.
 */
package ru.velsaren.app.map

import android.content.Context
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.velsaren.app.BuildConfig
import ru.velsaren.app.live.Child
import ru.velsaren.app.live.Zone
import java.time.Instant
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Chooses between the detailed and overview maps and owns the state for switching between them.
 * When the detailed map reports failure through onUnavailable, the overview is shown with a notice
 * until the user toggles or retries.
 */
@Composable
fun FamilyMap(
    children: List<Child>,
    zones: List<Zone>,
    selectedChild: Int?,
    now: Instant,
    onSelectChild: ((Int) -> Unit)? = null,
    mapHeight: Dp = 245.dp,
    showTiles: Boolean = true,
) {
    val markers = familyMapMarkers(children, selectedChild, now)
    val overlays = familyMapZones(zones)
    // Detailed map key; empty in this build, so the overview map is used.
    val key = BuildConfig.MAPKIT_API_KEY.trim()
    // Without a key, or when tiles are switched off, only the plain overview is drawn, with no
    // toggle or Yandex links.
    if (key.isEmpty() || !showTiles) {
        OverviewFamilyMap(
            markers,
            overlays,
            selectedChild,
            onSelectChild,
            mapHeight,
            showTiles,
        )
        return
    }

    // Both flags are remembered for the life of this composition, so a failed detailed map stays
    // replaced until the toggle button is pressed.
    var detailed by remember { mutableStateOf(true) }
    var unavailable by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current

    Column(horizontalAlignment = Alignment.Start) {
        if (detailed) {
            // The onUnavailable callback sets both flags at once, so the overview replaces the
            // detailed map and the notice below appears.
            YandexFamilyMap(
                key,
                markers,
                overlays,
                onSelectChild,
                mapHeight,
                onUnavailable = {
                    unavailable = true
                    detailed = false
                },
            )
        } else {
            OverviewFamilyMap(
                markers,
                overlays,
                selectedChild,
                onSelectChild,
                mapHeight,
                false,
            )
        }
        if (unavailable) {
            Text(
                "Детальная карта недоступна",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Pressing the button flips the mode and clears the failure flag. After a failure it
            // therefore works as a retry that brings the detailed map back.
            TextButton(
                onClick = {
                    detailed = !detailed
                    unavailable = false
                },
            ) {
                // The label names the mode the button switches to, or offers a reload when the
                // detailed map has failed.
                Text(
                    if (detailed) {
                        "Обзорная карта"
                    } else if (unavailable) {
                        "Повторить загрузку"
                    } else {
                        "Яндекс Карты"
                    },
                )
            }
            if (detailed) {
                TextButton(onClick = { uriHandler.openUri("https://yandex.ru/maps/") }) { Text("Открыть") }
            }
        }
        TextButton(onClick = { uriHandler.openUri("https://yandex.ru/legal/maps_termsofuse") }) { Text("Условия Яндекс Карт") }
    }
}

/**
 * Works out the focus and zoom from the markers or zones, then draws land, tiles or city labels,
 * zones, markers, zoom buttons and a credit line. All positions use the same origin and scale, so
 * every layer lines up.
 */
@Composable
private fun OverviewFamilyMap(
    markers: List<FamilyMapMarker>,
    zones: List<Zone>,
    selectedChild: Int?,
    onSelectChild: ((Int) -> Unit)?,
    mapHeight: Dp,
    showTiles: Boolean,
) {
    val context = LocalContext.current.applicationContext
    // Both assets are keyed on the application context, so they are parsed once and not again on
    // recomposition. Until loading finishes, land stays null and cities stays empty.
    val land by produceState<Path?>(null, context) {
        value = withContext(Dispatchers.IO) { loadLand(context) }
    }
    val cities by produceState(emptyList<City>(), context) {
        value = withContext(Dispatchers.IO) { loadCities(context) }
    }
    val labelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(65, 80, 101) }
    }
    // The tile provider exists only when tiles are allowed and the origin is non-blank. If
    // building RasterTiles throws, the result is null and the map falls back to its untiled
    // limits.
    val provider = remember(showTiles) {
        BuildConfig.TILE_ORIGIN
            .takeIf { showTiles && it.isNotBlank() }
            ?.let { runCatching { RasterTiles(it) }.getOrNull() }
    }
    // Markers decide the framing when there are any. Otherwise the zone centres are used.
    val points = markers.takeIf(List<FamilyMapMarker>::isNotEmpty)
        ?.map { project(it.latitude, it.longitude) }
        ?: zones.map { project(it.latitude, it.longitude) }
    val selected = markers.firstOrNull { it.selected }
    val focus = selected?.let { project(it.latitude, it.longitude) } ?: center(points)
    // Without tiles, zoom stops at 7, where the land outline is the only detail.
    val zoomLimit = if (provider == null) 7 else 17
    // A selected child or a single point gets a fixed zoom, because fitting one point has no
    // extent. Otherwise fitZoom frames all points, capped at 14.
    val baseZoom = if (selected != null || points.size == 1) {
        if (provider == null) 6 else 13
    } else {
        fitZoom(points, focus, minOf(zoomLimit, 14))
    }
    // The user's zoom offset resets to 0 whenever the selection changes or the points go from
    // empty to non-empty.
    var offset by remember(selectedChild, points.isEmpty()) { mutableIntStateOf(0) }
    val zoom = (baseZoom + offset).coerceIn(0, zoomLimit)

    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(mapHeight)
            .clipToBounds()
            .background(Color(0xFFDDEBF1)),
    ) {
        // One tile is 256 dp, so scale (2^zoom tiles) is the pixel width of the whole world at
        // this zoom. For example, zoom 3 gives 8 × tileSize.
        val tileSize = with(LocalDensity.current) { 256.dp.toPx() }
        val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
        val heightPx = with(LocalDensity.current) { maxHeight.toPx() }
        val centerX = widthPx / 2f
        val centerY = heightPx / 2f
        val scale = (1 shl zoom) * tileSize
        // Tiles are reloaded whenever the provider, zoom, focus or view size changes, and the map
        // starts empty each time.
        val mapTiles by produceState(
            emptyMap<VisibleTile, ImageBitmap>(),
            provider,
            zoom,
            focus,
            centerX,
            centerY,
        ) {
            loadTiles(provider, zoom, focus, scale, tileSize, centerX, centerY)
        }
        // originX and originY give the screen position of world coordinate (0, 0), chosen so that
        // the focus lands at the view centre.
        val originX = centerX - (focus.x * scale).toFloat()
        val originY = centerY - (focus.y * scale).toFloat()

        Canvas(Modifier.matchParentSize()) {
            land?.let { path ->
                for (copy in -1..1) {
                    // The path is in world units, so it is translated to the origin and then
                    // scaled to pixels. It is drawn at -1, 0 and +1 world widths so land past
                    // either edge stays covered.
                    withTransform({
                        translate(originX + copy * scale, originY)
                        scale(scale, scale, Offset.Zero)
                    }) { drawPath(path, Color(0xFFDEEAD7)) }
                }
            }
            // Tiles are placed by their unwrapped column, tile.x, and their row, tile.tile.y. Each
            // is drawn one pixel larger so rounding leaves no seams between neighbours.
            mapTiles.forEach { (tile, bitmap) ->
                drawImage(
                    bitmap,
                    dstOffset = IntOffset(
                        (originX + tile.x * tileSize).roundToInt(),
                        (originY + tile.tile.y * tileSize).roundToInt(),
                    ),
                    dstSize = IntSize(tileSize.roundToInt() + 1, tileSize.roundToInt() + 1),
                )
            }
            // City labels appear only on the untiled map, where they stand in for tile labelling.
            if (mapTiles.isEmpty()) {
                labelPaint.textSize = 11.sp.toPx()
                val drawnLabels = mutableListOf<Offset>()
                // Only cities whose rank is at most zoom + 1, clamped to 2..7, are shown. For
                // example, zoom 0 shows ranks up to 2, and zoom 3 shows ranks up to 4.
                cities
                    .filter { it.rank <= (zoom + 1).coerceIn(2, 7) }
                    .forEach { city ->
                        val point = Offset(
                            centerX + (wrappedDelta(city.location.x, focus.x) * scale).toFloat(),
                            centerY + ((city.location.y - focus.y) * scale).toFloat(),
                        )
                        if (point.x !in 0f..size.width || point.y !in 0f..size.height) return@forEach
                        // Greedy decluttering: a city is skipped if an already drawn label is
                        // within 70 dp horizontally and 20 dp vertically. Earlier entries in
                        // cities.json therefore win.
                        if (drawnLabels.any { abs(it.x - point.x) < 70.dp.toPx() && abs(it.y - point.y) < 20.dp.toPx() }) return@forEach
                        drawnLabels += point
                        drawCircle(Color(0xFF708198), 2.dp.toPx(), point)
                        drawContext.canvas.nativeCanvas.drawText(
                            city.name,
                            point.x + 4.dp.toPx(),
                            point.y - 3.dp.toPx(),
                            labelPaint,
                        )
                    }
            }
            // A zone's radius is converted from metres to world units and then to pixels, with a
            // minimum of 4 dp. For example, 500 m at latitude 60 (cos 0.5) is about 2.5e-5 world
            // units, which at zoom 13 with a 256 px tile (scale 2,097,152) is about 52 px.
            zones.forEach { zone ->
                val coordinate = project(zone.latitude, zone.longitude)
                // Metres to world units: divide by the Earth's circumference scaled to the latitude.
                val radius = (
                    zone.radius /
                        (cos(zone.latitude.coerceIn(-85.0, 85.0) * PI / 180.0) * 40_075_016.68557849)
                    ).let { it * scale }.toFloat().coerceAtLeast(4.dp.toPx())
                val point = Offset(
                    centerX + (wrappedDelta(coordinate.x, focus.x) * scale).toFloat(),
                    centerY + ((coordinate.y - focus.y) * scale).toFloat(),
                )
                drawCircle(Color(0x332A8E66), radius, point)
                drawCircle(Color(0xFF2A8E66), radius, point, style = Stroke(1.dp.toPx()))
            }
        }

        // Markers are composed in id order, so a higher id is drawn on top where chips overlap.
        markers.sortedBy { it.id }.forEach { marker ->
            val coordinate = project(marker.latitude, marker.longitude)
            val dx = wrappedDelta(coordinate.x, focus.x) * scale
            val dy = (coordinate.y - focus.y) * scale
            // Chips whose centre lies outside the view are not composed at all.
            if (abs(dx) > centerX || abs(dy) > centerY) return@forEach
            val background = if (marker.stale) {
                Color(0xFF596579)
            } else {
                MaterialTheme.colorScheme.primary
            }
            Text(
                marker.name.take(18),
                Modifier
                    .align(Alignment.Center)
                    .offset { IntOffset(dx.roundToInt(), dy.roundToInt()) }
                    .clip(CircleShape)
                    .background(background)
                    .then(
                        if (onSelectChild != null) {
                            // Chips are clickable only when a selection callback is given.
                            Modifier.clickable { onSelectChild(marker.id) }
                        } else {
                            Modifier
                        },
                    )
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 11.sp,
            )
        }
        Row(
            Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .clip(CircleShape)
                .background(Color.White),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The new offset is computed from the clamped zoom, so each press moves one level from
            // what is shown. For example, with base 6, limit 7 and offset 5 (shown zoom 7), minus
            // sets the offset to 0 and the shown zoom to 6.
            TextButton(
                { offset = zoom - baseZoom - 1 },
                enabled = zoom > 0,
            ) { Text("−") }
            TextButton(
                { offset = zoom - baseZoom + 1 },
                enabled = zoom < zoomLimit,
            ) { Text("+") }
        }
        // The credit line follows what is drawn: the Natural Earth overview without tiles, or the
        // tile source's credit with them.
        Text(
            if (mapTiles.isEmpty()) "Обзорная карта · Natural Earth" else BuildConfig.TILE_CREDIT,
            Modifier
                .align(Alignment.BottomEnd)
                .background(Color.White.copy(alpha = 0.95f))
                .padding(5.dp),
            color = Color(0xFF415065),
            fontSize = 10.sp,
        )
    }
}

/**
 * Lists the tiles that cover a view centred on anchor. For example, with scale 1024, tileSize 256,
 * anchor.x 0.5 and halfWidth 400, columns run from floor(112/256) = 0 to floor(912/256) = 3.
 */
internal fun visibleTiles(
    zoom: Int,
    anchor: MapCoordinate,
    scale: Float,
    tileSize: Float,
    halfWidth: Float,
    halfHeight: Float,
): List<VisibleTile> {
    val minX = floor((anchor.x * scale - halfWidth) / tileSize).toInt()
    val maxX = floor((anchor.x * scale + halfWidth) / tileSize).toInt()
    val minY = floor((anchor.y * scale - halfHeight) / tileSize).toInt()
    val maxY = floor((anchor.y * scale + halfHeight) / tileSize).toInt()
    // Rows form the outer loop, so when more than 24 tiles are found the cap drops the lowest
    // rows. When tile returns null for a column or row, that entry is left out. Each kept entry
    // keeps its raw column for placement.
    return (minY..maxY).flatMap { y ->
        (minX..maxX).mapNotNull { x ->
            tile(zoom, x, y)?.let { VisibleTile(it, x) }
        }
    }.take(24)
}

/**
 * land.json holds polygons, each a list of rings, each a list of [longitude, latitude] pairs.
 * Every ring becomes one closed subpath in world units.
 */
internal fun loadLand(context: Context): Path {
    val json = JSONArray(context.assets.open("land.json").bufferedReader().use { it.readText() })
    return Path().apply {
        // Even-odd filling turns inner rings into holes.
        fillType = PathFillType.EvenOdd
        for (polygonIndex in 0 until json.length()) {
            val polygon = json.getJSONArray(polygonIndex)
            for (ringIndex in 0 until polygon.length()) {
                val ring = polygon.getJSONArray(ringIndex)
                for (pointIndex in 0 until ring.length()) {
                    val point = ring.getJSONArray(pointIndex)
                    val projected = project(point.getDouble(1), point.getDouble(0))
                    if (pointIndex == 0) moveTo(projected.x.toFloat(), projected.y.toFloat())
                    else lineTo(projected.x.toFloat(), projected.y.toFloat())
                }
                close()
            }
        }
    }
}

/**
 * Each entry in cities.json is [longitude, latitude, rank, name]. The location is projected once
 * here, so drawing needs only scaling.
 */
internal fun loadCities(context: Context): List<City> {
    val json = JSONArray(context.assets.open("cities.json").bufferedReader().use { it.readText() })
    return List(json.length()) { index ->
        val item = json.getJSONArray(index)
        City(
            project(item.getDouble(1), item.getDouble(0)),
            item.getInt(2),
            item.getString(3),
        )
    }
}
