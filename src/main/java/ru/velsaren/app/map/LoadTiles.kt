/*
 * Fills a Compose produced state with the raster images for the tiles visible in the current view,
 * loading them concurrently.
 */
package ru.velsaren.app.map

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun ProduceStateScope<Map<VisibleTile, ImageBitmap>>.loadTiles(
    tiles: RasterTiles?,
    zoom: Int,
    anchor: MapCoordinate,
    scale: Float,
    tileSize: Float,
    halfWidth: Float,
    halfHeight: Float,
) {
    // Clearing first means a null source or a new load never shows old tiles.
    value = emptyMap()
    if (tiles == null) return
    val visible = visibleTiles(zoom, anchor, scale, tileSize, halfWidth, halfHeight)
    // Tiles that fail to load are dropped, not kept as placeholders.
    value = visible.map { item -> async { loadVisibleTile(tiles, item) } }.awaitAll()
        .filterNotNull()
        .toMap()
}
