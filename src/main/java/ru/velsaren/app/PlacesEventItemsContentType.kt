package ru.velsaren.app

import ru.velsaren.app.live.FamilyEvent

// Maps a list index to the content type of the event at that position.
class PlacesEventItemsContentType(
    private val contentType: (FamilyEvent) -> Any?,
    private val items: List<FamilyEvent>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, so indices must match this list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
