/*
 * Opens the profile list with a header, the member's name in bold, the quoted family name in muted
 * text and the Feedback block for the current state.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.velsaren.app.live.FamilyUi

internal class ProfileScreenHeaderItem(
    private val state: FamilyUi,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Header("Профиль")
        // A null member yields empty name and family strings rather than failing.
        Text(state.member?.name ?: "", color = ink, fontWeight = FontWeight.Bold)
        Text("Семья «${state.member?.family ?: ""}»", color = muted)
        Feedback(state)
    }
}
