/*
 * Pairs a visible tile with its loaded image, or returns null when loading yields none.
 */
package ru.velsaren.app.map

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadVisibleTile(
    tiles: RasterTiles,
    item: VisibleTile,
): Pair<VisibleTile, ImageBitmap>? = tiles.load(item.tile)?.let { image -> item to image }
