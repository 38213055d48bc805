/*
 * Renders one entry of items as a lazy list row: an outlined button that selects the child by id
 * when clicked and is labelled with its name.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velsaren.app.live.Child
import ru.velsaren.app.live.FamilyUi

internal class ProfileScreenChildItem(
    private val items: List<Child>,
    private val state: FamilyUi,
    private val childState: MutableState<Int?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items' bounds, or the list lookup throws.
        val child = items[index]
        // The button is disabled while state.actionPending is true, so no child can be selected
        // mid-action.
        OutlinedButton(ProfileScreenChildAction(child, childState), enabled = !state.actionPending) { with(ProfileScreenChildButtonLabel(child)) { invoke() } }
    }
}
