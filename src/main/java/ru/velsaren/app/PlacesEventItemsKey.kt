package ru.velsaren.app

import ru.velsaren.app.live.FamilyEvent

// Maps a list index to the key of the event at that position.
class PlacesEventItemsKey(
    private val key: (FamilyEvent) -> Any,
    private val items: List<FamilyEvent>,
) : (Int) -> Any {
    /**
     * Lazy lists reject duplicate keys, so key must differ for each event.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
