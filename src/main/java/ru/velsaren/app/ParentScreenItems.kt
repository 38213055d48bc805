/*
 * Small composables that give the parent's History and Places screens their headings, empty-state
 * messages, form and button labels, and one card per history point. Most return a single Text or
 * SectionTitle. HistoryHeader puts ScreenTitle above Feedback, so loading, sync errors and action
 * results show under the title. HistoryRow draws a GeoPoint with the shared IconTile and
 * formatTime from Theme.kt. HistoryChipAction ties a child to a selection callback for a chip.
 */
package ru.velsaren.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.velsaren.app.live.Child
import ru.velsaren.app.live.FamilyUi
import ru.velsaren.app.live.GeoPoint
import ru.velsaren.app.live.ParentBackgroundStatus

@Composable
internal fun HistoryHeader(state: FamilyUi) {
    ScreenTitle("История")
    Feedback(state)
}

@Composable
internal fun HistoryDivider() = SectionTitle("Точки ребёнка")

@Composable
internal fun HistoryEmptyMessage() = Text("За последнее время точек нет.", color = muted)

/** One point of a child's history: time, coordinates, accuracy and battery. */
@Composable
internal fun HistoryRow(point: GeoPoint) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Default.Place, blueSoft, blue, 38.dp, 12.dp)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(formatTime(point.time), color = ink, fontWeight = FontWeight.SemiBold)
                // Coordinates get five decimals and accuracy is cut to whole metres by toInt, so
                // 12.9 becomes 12. The battery part is added only when battery is non-null, giving
                // for example "55.75583, 37.61730 · ±12 м · батарея 80%" or the same text without
                // the last part.
                Text(
                    "%.5f, %.5f · ±%d м".format(point.latitude, point.longitude, point.accuracy.toInt()) +
                        (point.battery?.let { " · батарея $it%" } ?: ""),
                    color = muted,
                )
            }
        }
    }
}

/**
 * Returns a new lambda that captures this child, so each chip's click selects its own child.
 * Nothing is selected until the returned lambda is invoked.
 */
internal fun HistoryChipAction(select: (Child) -> Unit, child: Child): () -> Unit = { select(child) }

@Composable
internal fun HistoryChipLabel(child: Child) = Text(child.name)

@Composable
internal fun NoZonesMessage() = Text("Мест пока нет. Нажмите «+», чтобы добавить дом или школу.", color = muted)

@Composable
internal fun ZonesDivider() = SectionTitle("Входы и выходы")

@Composable
internal fun NoZoneEventsMessage() = Text("Событий по местам пока нет.", color = muted)

@Composable
internal fun SaveLabel() = Text("Сохранить")

@Composable
internal fun CloseLabel() = Text("Закрыть")

@Composable
internal fun NewZoneTitle() = Text("Новое место")

@Composable
internal fun ZoneNameLabel() = Text("Название")

@Composable
internal fun LatitudeLabel() = Text("Широта")

@Composable
internal fun LongitudeLabel() = Text("Долгота")

@Composable
internal fun RadiusLabel() = Text("Радиус, м")

@Composable
internal fun TestAlertLabel() = Text("Проверить сирену")

/**
 * The label follows status.isEnabled: the stop text while background receiving is on, the enable
 * text otherwise.
 */
@Composable
internal fun BackgroundButtonLabel(status: ParentBackgroundStatus) =
    Text(if (status.isEnabled) "Остановить фоновый приём" else "Включить фоновый приём")

@Composable
internal fun BatterySettingsLabel() = Text("Ограничения батареи")
