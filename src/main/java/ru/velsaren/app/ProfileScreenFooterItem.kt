/*
 * Closes the profile list with an erase-history button and a version line.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velsaren.app.live.FamilyUi

internal class ProfileScreenFooterItem(
    private val state: FamilyUi,
    private val confirmErase: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The click only raises the confirmErase flag for a later confirmation step; the button is
        // disabled while an action is pending.
        TextButton({ confirmErase.value = true }, enabled = !state.actionPending) { Text("Удалить историю семьи") }
        // The version comes from BuildConfig.VERSION_NAME.
        Text("Рядом · ${BuildConfig.VERSION_NAME}", color = muted)
    }
}
