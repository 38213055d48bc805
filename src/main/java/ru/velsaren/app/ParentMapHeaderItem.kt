/*
 * Builds the header row at the top of a lazy list, with a fixed title and two icon buttons. The
 * notifications button uses hasSos, scope and listState together to choose between scrolling the
 * list and calling onHistory. The settings button only forwards to onProfile.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.velsaren.app.live.FamilyUi

@Composable
internal fun LazyItemScope.ParentMapHeaderItem(
    hasSos: Boolean,
    scope: CoroutineScope,
    listState: LazyListState,
    onHistory: () -> Unit,
    onProfile: () -> Unit,
    state: FamilyUi,
) {
    Header("Рядом") {
        // With an active SOS the button scrolls to the alerts, otherwise it opens the history.
        IconButton(onClick = { if (hasSos) scope.launch { listState.animateScrollToItem(2) } else onHistory() }) {
            // The badge is a plain dot with no count, and it shows only while state.inbox has at
            // least one entry. With an empty inbox the bell is drawn bare.
            BadgedBox(badge = { if (state.inbox.isNotEmpty()) Badge(containerColor = Red) }) {
                Icon(
                    Icons.Default.Notifications,
                    "Уведомления"
                )
            }
        }
        IconButton(onClick = onProfile) { Icon(Icons.Default.Settings, "Настройки") }
    }
}
