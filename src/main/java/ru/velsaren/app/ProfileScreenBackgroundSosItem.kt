/*
 * Wraps a parent's background SOS status and three callbacks into a lazy list item. Its
 * LazyItemScope invoke extension passes all four unchanged to BackgroundSosSettingsCard, which
 * does the rendering.
 */
package ru.velsaren.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velsaren.app.live.ParentBackgroundStatus

internal class ProfileScreenBackgroundSosItem(
    private val backgroundStatus: ParentBackgroundStatus,
    private val enableBackground: () -> Unit,
    private val stopBackground: () -> Unit,
    private val batterySettings: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        BackgroundSosSettingsCard(backgroundStatus, enableBackground, stopBackground, batterySettings)
    }
}
