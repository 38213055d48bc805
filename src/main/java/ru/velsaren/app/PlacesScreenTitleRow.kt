/*
 * Draws the add-place button in the places title row: a rounded, tinted icon button that sets the
 * shared dialog flag to true, enabled only while no action is pending.
 */
package ru.velsaren.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.velsaren.app.live.FamilyUi

internal class PlacesScreenTitleRow(
    private val state: FamilyUi,
    private val dialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        val enabled = !state.actionPending
        // Clip comes before background, so the fill is cut to the 16dp rounded corners.
        val modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(blueSoft)
        // Opens the add-place dialog.
        val onClick = remember {
            { dialog.value = true }
        }
        IconButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
        ) {
            Icon(Icons.Rounded.Add, contentDescription = "Добавить безопасное место")
        }
    }
}
