/*
 * Lazy list item that forwards the push status from state, the alert diagnostics, the
 * notifications and test-alert callbacks and the test message to SosSettingsCard.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velsaren.app.live.FamilyUi
import ru.velsaren.app.live.ParentAlertDiagnostics

internal class ProfileScreenSosSettingsItem(
    private val state: FamilyUi,
    private val alertDiagnostics: ParentAlertDiagnostics?,
    private val notifications: () -> Unit,
    private val testAlert: () -> Unit,
    private val testAlertMessage: String?,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // alertDiagnostics and testAlertMessage may be null and are passed through unchecked.
        SosSettingsCard(state.pushStatus, alertDiagnostics, notifications, testAlert, testAlertMessage)
    }
}
