/*
 * Parent-side Compose screens for event history, saved places and profile settings. Each screen
 * reads one FamilyUi snapshot, lays it out in a LazyColumn, and sends user actions out only
 * through its callback parameters. Dialog visibility lives in remembered state owned by the screen
 * and is drawn after the list when its flag or selection is set. Confirming a dialog clears that
 * state before the callback runs. ZoneCard, EventCard and the two settings cards are shared
 * building blocks.
 */
package ru.velsaren.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.velsaren.app.live.FamilyEvent
import ru.velsaren.app.live.FamilyUi
import ru.velsaren.app.live.ParentAlertDiagnostics
import ru.velsaren.app.live.ParentBackgroundStatus
import ru.velsaren.app.live.Zone

@Composable
fun HistoryScreen(state: FamilyUi, select: (Int) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { HistoryHeader(state) }
        // Keys carry an "event-" prefix so they cannot clash with the "history-child-" keys in the
        // same list. LazyColumn requires every key to be unique, so event ids must not repeat.
        items(state.events.size, key = { "event-${state.events[it].id}" }) { EventCard(state.events[it]) }
        item { HistoryDivider() }
        // HistoryItemContent returns a function that is called with the item scope and index. A
        // tapped child is passed upward as its id only.
        items(state.children.size, key = { "history-child-${state.children[it].id}" }) { HistoryItemContent(state.children, state) { child -> select(child.id) }(this, it) }
        // A null history adds nothing, not even the empty message. An empty list shows the
        // message, and items() then adds no rows. History rows have no key, so they are tracked by
        // position.
        state.history?.let { history ->
            if (history.isEmpty()) item { HistoryEmptyMessage() }
            items(history) { point -> HistoryRow(point) }
        }
    }
}

@Composable
fun PlacesScreen(state: FamilyUi, create: (String, Double, Double, Int) -> Unit) {
    // The MutableState holder is kept as a value so PlacesScreenItem gets the same holder that
    // showZoneDialog reads through delegation.
    val zoneDialog = remember { mutableStateOf(false) }
    var showZoneDialog by zoneDialog
    var selectedZone by remember { mutableStateOf<Zone?>(null) }
    // Recomputed on every recomposition. Only enter and exit events are listed under places; SOS
    // and check-in events are left out.
    val zoneEvents = state.events.filter { it.kind == "zone_enter" || it.kind == "zone_exit" }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { PlacesScreenItem(state, zoneDialog)(this) }
        if (state.zones.isEmpty()) item { NoZonesMessage() }
        // Tapping a card stores that zone, which opens the details dialog below until it is
        // dismissed or closed.
        items(state.zones.size, key = { "zone-${state.zones[it].id}" }) { ZoneCard(state.zones[it]) { selectedZone = state.zones[it] } }
        item { ZonesDivider() }
        if (zoneEvents.isEmpty()) item { NoZoneEventsMessage() }
        items(zoneEvents.size, key = { "event-${zoneEvents[it].id}" }) { EventCard(zoneEvents[it]) }
    }
    // The flag is cleared before create runs, so the dialog leaves composition. Its remembered
    // fields are then dropped, and the next open starts with blank fields and radius "200".
    if (showZoneDialog) ZoneDialog({ showZoneDialog = false }) { n, lat, lon, r -> showZoneDialog = false; create(n, lat, lon, r) }
    // A read-only details dialog. Dismissing it or pressing Close both reset the selection to
    // null.
    selectedZone?.let { z ->
        AlertDialog(
            onDismissRequest = { selectedZone = null },
            confirmButton = { TextButton({ selectedZone = null }) { CloseLabel() } },
            title = { Text(z.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Радиус ${z.radius} м")
                    Text("${z.latitude}, ${z.longitude}", color = muted)
                }
            },
        )
    }
}
@Composable
internal fun ZoneCard(zone: Zone, onClick: () -> Unit) {
    // Icon and colours are picked from keywords in the zone name.
    val lower = zone.name.lowercase()
    // Branches are checked in order and the first match wins. For example, "Школа у дома" contains
    // both "дом" and "школ", so it gets the home icon.
    val (icon, bg, tint) = when {
        "дом" in lower -> Triple(Icons.Default.Home, mintSoft, mint)
        "школ" in lower -> Triple(Icons.Default.School, blueSoft, blue)
        "секци" in lower -> Triple(Icons.Default.FitnessCenter, Color(0xFFEDE2FA), Color(0xFF654096))
        else -> Triple(Icons.Default.Place, blueSoft, blue)
    }
    Card(onClick = onClick, shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(Color.White), elevation = CardDefaults.cardElevation(2.dp)) {
        Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTile(icon, bg, tint)
            Column(Modifier.padding(start = 12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(zone.name, color = ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("Радиус ${zone.radius} м", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Default.ChevronRight, null, tint = muted)
        }
    }
}

@Composable
internal fun EventCard(event: FamilyEvent) {
    // "zone_enter" and any unknown kind fall through to the place icon. Only exit shares the red
    // palette with SOS.
    val (icon, bg, tint) = when (event.kind) {
        "sos" -> Triple(Icons.Default.Warning, redSoft, red)
        "check_in" -> Triple(Icons.Default.Check, mintSoft, mint)
        "zone_exit" -> Triple(Icons.Default.Home, redSoft, red)
        else -> Triple(Icons.Default.Place, blueSoft, blue)
    }
    // Unlike ZoneCard, this card has no onClick, so events are display-only.
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTile(icon, bg, tint, 38.dp, 12.dp)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(event.message, color = ink, fontWeight = FontWeight.SemiBold)
                Text(formatTime(event.time), color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ZoneDialog(close: () -> Unit, create: (String, Double, Double, Int) -> Unit) {
    // The radius starts at "200", which is inside the allowed 100..5000 range. A dialog with only
    // a name entered still needs both coordinates before it can be saved.
    var name by remember { mutableStateOf("") }; var lat by remember { mutableStateOf("") }; var lon by remember { mutableStateOf("") }; var radius by remember { mutableStateOf("200") }
    // A comma is turned into a dot, so "55,75" parses as 55.75. Text that does not parse becomes
    // null. The radius must be a whole number, so "200.5" gives null.
    val latitude = lat.replace(',', '.').toDoubleOrNull(); val longitude = lon.replace(',', '.').toDoubleOrNull(); val meters = radius.toIntOrNull()
    // Save is enabled only when the trimmed name has 1..80 characters, latitude is within -90..90,
    // longitude within -180..180 and the radius within 100..5000. For example, latitude "91"
    // parses but keeps Save disabled. The click handler re-checks only for null and relies on
    // enabled for the ranges. The dialog does not close itself; the caller's create lambda does
    // that.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ if (latitude != null && longitude != null && meters != null) create(name.trim(), latitude, longitude, meters) }, enabled = name.trim().length in 1..80 && latitude != null && latitude in -90.0..90.0 && longitude != null && longitude in -180.0..180.0 && meters != null && meters in 100..5000) { SaveLabel() } },
        dismissButton = { TextButton(close) { CloseLabel() } },
        title = { NewZoneTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                OutlinedTextField(name, { name = it }, label = { ZoneNameLabel() }, singleLine = true)
                OutlinedTextField(lat, { lat = it }, label = { LatitudeLabel() }, singleLine = true)
                OutlinedTextField(lon, { lon = it }, label = { LongitudeLabel() }, singleLine = true)
                OutlinedTextField(radius, { radius = it }, label = { RadiusLabel() }, singleLine = true)
            }
        },
    )
}

@Composable
fun ProfileScreen(state: FamilyUi, setup: () -> Unit, notifications: () -> Unit, revoke: (Int) -> Unit, erase: () -> Unit, diagnostics: ParentAlertDiagnostics? = null, testAlert: (() -> Unit)? = null, testAlertMessage: String? = null, backgroundStatus: ParentBackgroundStatus, enableBackground: () -> Unit, stopBackground: () -> Unit, batterySettings: () -> Unit) {
    // Both holders are passed to item helpers so rows can open a confirmation. The delegated vars
    // below read the same state to show the dialogs.
    val confirmRemoveState = remember { mutableStateOf<Int?>(null) }
    var confirmRemove by confirmRemoveState
    val confirmEraseState = remember { mutableStateOf(false) }
    var confirmErase by confirmEraseState
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { with(ProfileScreenHeaderItem(state)) { invoke() } }
        item { with(ProfileScreenSetupButtonItem(setup)) { invoke() } }
        item {
            SosSettingsCard(state.pushStatus, diagnostics, notifications, testAlert, testAlertMessage)
        }
        item {
            BackgroundSosSettingsCard(backgroundStatus, enableBackground, stopBackground, batterySettings)
        }
        // The key is the plain child id. Only the children rows set keys, so no prefix is needed
        // here.
        items(state.children.size, key = { state.children[it].id }) {
            with(ProfileScreenChildItem(state.children, state, confirmRemoveState)) { invoke(it) }
        }
        item { with(ProfileScreenFooterItem(state, confirmEraseState)) { invoke() } }
    }
    // Cancel only clears the pending id. Confirm clears it first, then revokes that id.
    confirmRemove?.let { id -> Confirm("Отозвать доступ?", "Устройство потеряет доступ к семье. Для подключения нужен новый код.", "Отозвать", { confirmRemove = null }) { confirmRemove = null; revoke(id) } }
    // Same pattern for erasing: the flag is reset before erase is called.
    if (confirmErase) Confirm("Удалить историю семьи?", "Координаты и события семьи будут удалены с сервера.", "Удалить", { confirmErase = false }) { confirmErase = false; erase() }
}

@Composable
internal fun SosSettingsCard(pushStatus: String?, diagnostics: ParentAlertDiagnostics?, notifications: () -> Unit, testAlert: (() -> Unit)?, testAlertMessage: String?) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Icons.Default.Notifications, redSoft, red, 42.dp)
                Text("Сигналы SOS", Modifier.padding(start = 12.dp), color = ink, fontWeight = FontWeight.Bold)
            }
            pushStatus?.let { Text(it, color = muted) }
            diagnostics?.let {
                // Only the first problem found is shown. Disabled app notifications take priority
                // over a disabled channel. Sound and vibration labels appear only when both are
                // allowed.
                when {
                    !it.appNotificationsEnabled -> Text("Android запретил уведомления приложения.", color = red)
                    !it.channelEnabled -> Text("Канал «Сирена SOS» выключен в Android.", color = red)
                    else -> Text("${it.sound.label}. ${it.vibration.label}.", color = muted)
                }
                // Shown whichever branch above was taken, as an extra hint.
                if (it.doNotDisturbMaySuppress) Text("Режим «Не беспокоить» может приглушить уведомление.", color = muted)
            }
            OutlinedButton(notifications) { with(ProfileScreenSosDiagnosticsLabel(diagnostics)) { invoke() } }
            // The button is hidden when no testAlert action is given. It is disabled only when
            // diagnostics exist and report canPost false; null diagnostics leave it enabled.
            testAlert?.let { action -> OutlinedButton(action, enabled = diagnostics?.canPost != false) { TestAlertLabel() } }
            // A polite live region lets screen readers announce a new result message without
            // moving focus.
            testAlertMessage?.let { Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = ink) }
        }
    }
}

@Composable
internal fun BackgroundSosSettingsCard(status: ParentBackgroundStatus, enable: () -> Unit, stop: () -> Unit, settings: () -> Unit) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Фоновый приём SOS", color = ink, fontWeight = FontWeight.Bold)
            // Live region so accessibility services announce status changes after enable or stop.
            Text(status.label, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = muted)
            // One button toggles the action: stop when background receipt is enabled, enable
            // otherwise. Its label comes from the same status.
            OutlinedButton(if (status.isEnabled) stop else enable) { BackgroundButtonLabel(status) }
            TextButton(settings) { BatterySettingsLabel() }
        }
    }
}

/**
 * A shared confirmation dialog. Dismissing it and pressing Close both call close; only the titled
 * button calls confirm.
 */
@Composable private fun Confirm(title: String, message: String, button: String, close: () -> Unit, confirm: () -> Unit) {
    AlertDialog(onDismissRequest = close, confirmButton = { TextButton(confirm) { Text(button) } }, dismissButton = { TextButton(close) { CloseLabel() } }, title = { Text(title) }, text = { Text(message) })
}
