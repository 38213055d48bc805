/*
 * Renders one child of a history list as a filter chip. It shows as selected when its id matches
 * the state's history id, and it is disabled while an action is pending.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.velsaren.app.live.Child
import ru.velsaren.app.live.FamilyUi

class HistoryItemContent(
    private val items: List<Child>,
    private val state: FamilyUi,
    private val select: (Child) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val child = items[index]
        val selected = state.historyId == child.id
        // Keyed on both select and child, so recomposition reuses the click action until either
        // one changes.
        val onClick = remember(select, child) {
            HistoryChipAction(select, child)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { HistoryChipLabel(child) },
            enabled = !state.actionPending,
        )
    }
}
