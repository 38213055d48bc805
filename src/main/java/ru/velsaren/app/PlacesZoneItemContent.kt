/*
 * Renders the zone at the given index as a ZoneCard whose click stores that zone in the shared
 * selected-zone state.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.velsaren.app.live.Zone

class PlacesZoneItemContent(
    private val items: List<Zone>,
    private val selectedZone: MutableState<Zone?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val zone = items[index]
        // Keyed on the zone alone, so the selection holder stays the one captured at that time.
        val onClick = remember(zone) {
            PlacesZoneSelect(zone, selectedZone)
        }
        ZoneCard(zone, onClick)
    }
}
