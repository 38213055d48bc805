/*
 * Header item of the places screen: a title whose row holds the add button, followed by feedback
 * for the same state.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velsaren.app.live.FamilyUi

internal class PlacesScreenItem(
    private val state: FamilyUi,
    private val dialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        ScreenTitle(
            "Безопасные места",
            content = { PlacesScreenTitleRow(state, dialog)(this) },
        )
        Feedback(state)
    }
}
