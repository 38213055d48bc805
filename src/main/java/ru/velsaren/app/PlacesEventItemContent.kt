/*
 * Draws the event at the given index of its list as an EventCard; an index outside the list
 * throws.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velsaren.app.live.FamilyEvent

class PlacesEventItemContent(
    private val items: List<FamilyEvent>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        EventCard(items[index])
    }
}
