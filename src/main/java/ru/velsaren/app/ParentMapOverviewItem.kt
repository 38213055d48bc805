/*
 * A lazy list item that reads the current time from nowState and forwards it, with state and
 * refresh, to ParentOverview.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import java.time.Instant
import ru.velsaren.app.live.FamilyUi

@Composable
internal fun LazyItemScope.ParentMapOverviewItem(
    state: FamilyUi,
    refresh: () -> Unit,
    nowState: MutableState<Instant>,
) {
    // nowState is read at this level, so each new time value recomposes this item.
    val now by nowState
    ParentOverview(
        state = state,
        now = now,
        refresh = refresh,
    )
}
