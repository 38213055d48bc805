/*
 * Click action that writes its own zone into the shared selected-zone state when invoked.
 */
package ru.velsaren.app

import androidx.compose.runtime.MutableState
import ru.velsaren.app.live.Zone

internal class PlacesZoneSelect(
    private val zone: Zone,
    private val selectedZone: MutableState<Zone?>,
) : () -> Unit {
    override fun invoke() {
        selectedZone.value = zone
    }
}
