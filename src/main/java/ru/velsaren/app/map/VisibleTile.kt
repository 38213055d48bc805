package ru.velsaren.app.map

/** Тайл на экране и его координата по оси X. */
internal data class VisibleTile(val tile: Tile, val x: Int)
