package ru.velsaren.app.map

/** Normalized Web Mercator: x from 0 (180° W) to 1, y from 0 (north) to 1. */
data class MapCoordinate(val x: Double, val y: Double)

/** A raster tile at zoom z; x and y are its column and row. */
data class Tile(val z: Int, val x: Int, val y: Int)
