package ru.velsaren.app

import ru.velsaren.app.live.Zone

// Maps a list index to the key of the zone at that position.
class PlacesZoneItemsKey(
    private val key: (Zone) -> Any,
    private val items: List<Zone>,
) : (Int) -> Any {
    /**
     * Lazy lists reject duplicate keys, so key must differ for each zone.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
