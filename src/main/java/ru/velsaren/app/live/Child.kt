/*
 * Immutable child record: id, name, optional location and a stale flag.
 */
package ru.velsaren.app.live

data class Child(val id: Int, val name: String, val point: GeoPoint?, val stale: Boolean)
