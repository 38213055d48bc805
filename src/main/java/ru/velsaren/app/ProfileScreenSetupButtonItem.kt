/*
 * Lazy list item with a single connection-and-invitations button; clicking calls setup directly,
 * and no enabled condition ever disables it.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileScreenSetupButtonItem(
    private val setup: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Button(setup) { Text("Подключение и приглашения") }
    }
}
