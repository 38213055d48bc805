/*
 * Wraps the family map in a rounded, slightly raised card inside a lazy list item. The card hands
 * FamilyMap the children, zones, selected index and current time.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.velsaren.app.live.FamilyUi
import ru.velsaren.app.map.FamilyMap

@Composable
internal fun LazyItemScope.ParentMapMapCard(
    state: FamilyUi,
    selected: Int?,
    onSelect: (Int) -> Unit,
    nowState: MutableState<Instant>,
) {
    Card(
        shape = RoundedCornerShape(24.dp),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        // nowState is read inside the card content, so a new time value recomposes only this block
        // and not the caller.
        val now by nowState
        FamilyMap(state.children, state.zones, selected, now, onSelect)
    }
}
