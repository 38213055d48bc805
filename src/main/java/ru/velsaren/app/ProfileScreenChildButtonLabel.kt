/*
 * Supplies the label content for a child's button: inside a RowScope it shows the revoke-access
 * text followed by the child's name.
 */
package ru.velsaren.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.velsaren.app.live.Child

internal class ProfileScreenChildButtonLabel(
    private val child: Child,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Отозвать доступ · ${child.name}")
    }
}
