/*
 * Supplies fixed Compose content lambdas for the map's buttons: a small-print label for the map
 * service's terms, an open-in-maps label, and plus and minus glyphs for zooming. Each lambda is a
 * RowScope extension, which lets it serve directly as a Material button's content slot.
 */
package ru.velsaren.app.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val mapTermsButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Условия использования сервиса Яндекс.Карты",
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val openInMapsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Открыть в Картах")
}

internal val zoomInButtonContent: @Composable RowScope.() -> Unit = {
    Text("+")
}

/**
 * Uses the Unicode minus sign rather than a hyphen.
 */
internal val zoomOutButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u2212")
}
