package ru.velsaren.app

import ru.velsaren.app.live.Zone

// Maps a list index to the content type of the zone at that position.
class PlacesZoneItemsContentType(
    private val contentType: (Zone) -> Any?,
    private val items: List<Zone>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, so indices must match this list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
