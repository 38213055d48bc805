/*
 * Chooses the SOS notifications button text from the alert diagnostics.
 */
package ru.velsaren.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.velsaren.app.live.ParentAlertDiagnostics

internal class ProfileScreenSosDiagnosticsLabel(
    private val diagnostics: ParentAlertDiagnostics?,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only an explicit false for appNotificationsEnabled shows the allow-notifications prompt;
        // null diagnostics, a null flag or true all show the settings text.
        Text(if (diagnostics?.appNotificationsEnabled == false) "Разрешить уведомления" else "Настройки уведомлений SOS")
    }
}
