package ru.velsaren.app.map

import androidx.compose.ui.graphics.ImageBitmap

/** Поставщик тайлов карты. */
internal interface TileSource {
    /** Картинка тайла либо `null`, если её получить не удалось. */
    suspend fun load(tile: Tile): ImageBitmap?
}
