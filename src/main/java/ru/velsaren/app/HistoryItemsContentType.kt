package ru.velsaren.app

import ru.velsaren.app.live.Child

// Maps a list index to the content type of the child at that position.
class HistoryItemsContentType(
    private val contentType: (Child) -> Any?,
    private val items: List<Child>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, so indices must match this list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
