/*
 * Chooses the top-level screen from the connected member's role and builds the parent's four-tab
 * layout. A child gets ChildScreen wired to the view model's actions, a parent gets ParentTabs,
 * and no member or any other role gets a prompt to connect the phone. ParentTabs owns the selected
 * tab, one list state for the map tab, a clock that advances every 30 seconds and the selected map
 * item. It passes these to the tab contents. ParentOverview and age turn each child's last point
 * into a short freshness line.
 */
package ru.velsaren.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import ru.velsaren.app.live.FamilyUi
import ru.velsaren.app.live.FamilyViewModel
import ru.velsaren.app.live.GeoPoint
import ru.velsaren.app.live.ParentBackgroundService
import ru.velsaren.app.live.SosAlert
import ru.velsaren.app.live.Sharing

/** The app by role: nothing connected, a child's phone, or a parent's tabs. */
@Composable
internal fun RyadomApp(
    ui: FamilyUi,
    model: FamilyViewModel,
    sharing: Sharing,
    childNotice: String?,
    recentPoint: GeoPoint?,
    onOpenSetup: () -> Unit,
    onDial: () -> Unit,
    permissions: PhonePermissions,
    sosOpenSignal: Long,
) {
    // The role is compared as a plain string, so a null member and any role other than these two
    // both reach the connect prompt.
    when (ui.member?.role) {
        "child" -> Scaffold { padding ->
            Box(Modifier.padding(padding)) {
                // On disconnect, location sharing stops on the phone before the view model leaves
                // the family. If leaving fails, sharing has already stopped.
                ChildScreen(
                    state = ui,
                    sharing = sharing,
                    notice = childNotice,
                    point = recentPoint,
                    dial = onDial,
                    checkIn = model::checkIn,
                    sos = model::sos,
                    disconnect = {
                        permissions.stopChildSharing()
                        model.leaveFamily()
                    },
                    onPermissions = permissions::reviewChildPermissions,
                )
            }
        }
        "parent" -> ParentTabs(ui, model, onOpenSetup, permissions, sosOpenSignal)
        else -> Scaffold { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RoundAvatar("Рядом", size = 72.dp)
                Text("Рядом", color = Ink, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text("Телефон ещё не подключён к семье.", color = Muted)
                Button(onOpenSetup) { Text("Подключить телефон") }
            }
        }
    }
}

@Composable
private fun ParentTabs(
    ui: FamilyUi,
    model: FamilyViewModel,
    onOpenSetup: () -> Unit,
    permissions: PhonePermissions,
    sosOpenSignal: Long,
) {
    // Only the tab index survives configuration changes through rememberSaveable. The list
    // position, clock and selection are kept with remember only.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The list state is kept at this level, so the map tab keeps its scroll position across tab
    // switches, and the SOS effect below can scroll it.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The MutableState itself is passed down, not its Instant, so composables that read it
    // recompose on each tick without a data reload.
    val nowState = remember { mutableStateOf(Instant.now()) }
    var selected by remember { mutableStateOf<Int?>(null) }
    // The service's process-wide status flow feeds the profile tab's background controls.
    val backgroundStatus by ParentBackgroundService.status.collectAsState()
    // Keyed on Unit, this loop starts once when ParentTabs enters composition and is cancelled
    // when it leaves. It refreshes the clock every 30 seconds so ages such as "5 мин назад"
    // advance between syncs.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowState.value = Instant.now()
        }
    }
    // A notification tap (a new signal) opens the map tab at the alerts, item 2.
    LaunchedEffect(sosOpenSignal) {
        // Zero means no notification tap yet. The effect reruns only when the value changes, so
        // sending the same non-zero value again does not scroll again.
        if (sosOpenSignal != 0L) {
            tab = 0
            // Index 2 is the SosAlerts item, because the map tab lists header, map card, alerts
            // and overview in that order. Reordering those items breaks this jump.
            listState.scrollToItem(2)
        }
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The list order matches the when below: index 0 map, 1 history, 2 places, 3
                // profile.
                listOf("Карта" to Icons.Default.Map, "История" to Icons.Default.History, "Места" to Icons.Default.Place, "Профиль" to Icons.Default.Person)
                    .forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(tab == index, { tab = index }, { Icon(icon, null) }, label = { Text(label) })
                    }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Any index other than 0, 1 or 2 shows the profile.
            when (tab) {
                0 -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // These two callbacks switch to the history tab (1) and the profile tab (3).
                    item { ParentMapHeaderItem(ui.inbox.isNotEmpty(), scope, listState, { tab = 1 }, { tab = 3 }, ui) }
                    item { ParentMapMapCard(ui, selected, { selected = it }, nowState) }
                    // Acknowledge buttons are disabled while any view-model action is pending.
                    item { SosAlerts(ui.inbox, model::acknowledgeSos, ui.actionPending) }
                    item { ParentMapOverviewItem(ui, model::reload, nowState) }
                }
                1 -> HistoryScreen(ui, model::selectHistory)
                2 -> PlacesScreen(ui, model::createZone)
                else -> ProfileScreen(
                    state = ui,
                    setup = onOpenSetup,
                    notifications = permissions::openParentNotifications,
                    revoke = model::revoke,
                    erase = model::eraseHistory,
                    diagnostics = permissions.parentDiagnostics,
                    testAlert = permissions::testParentAlert,
                    testAlertMessage = permissions.parentTestMessage,
                    backgroundStatus = backgroundStatus,
                    enableBackground = permissions::reviewParentBackground,
                    stopBackground = permissions::stopParentBackground,
                    batterySettings = permissions::reviewBatterySettings,
                )
            }
        }
    }
}

/** The SOS signals that wait for a parent; each is acknowledged on its own. */
@Composable
private fun SosAlerts(inbox: List<SosAlert>, acknowledge: (String) -> Unit, pending: Boolean) {
    // An empty inbox produces an empty column, so the item takes no visible space apart from list
    // spacing.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        inbox.forEach { alert ->
            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(redSoft)) {
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Icons.Default.Warning, red, Color.White, 42.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(alert.message, color = ink, fontWeight = FontWeight.Bold)
                        Text(formatTime(alert.time), color = muted)
                    }
                    // Disabling while an action is pending matches the view model, which ignores a
                    // new action until the current one finishes.
                    TextButton(SosAcknowledgeAction(acknowledge, alert), enabled = !pending) { Text("Увидел(а)") }
                }
            }
        }
    }
}

/** The children with their last point's age, battery and staleness, the last sync and a refresh. */
@Composable
internal fun ParentOverview(state: FamilyUi, now: Instant, refresh: () -> Unit) {
    // The refresh button and Feedback share one card, so the sync state appears next to the data
    // it describes.
    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Дети")
            // The empty message and the loop below are exclusive in practice: with no children the
            // loop draws nothing.
            if (state.children.isEmpty()) Text("Пока никто не подключён. Пригласите ребёнка в профиле.", color = muted)
            state.children.forEach { child ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RoundAvatar(child.name, 40.dp, warm = true)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(child.name, color = ink, fontWeight = FontWeight.SemiBold)
                        // Copied into a local value so the null check smart-casts for the age and
                        // battery text.
                        val point = child.point
                        Text(
                            if (point == null) "Точки ещё нет" else listOfNotNull(
                                "Точка ${age(point.time, now)}",
                                point.battery?.let { "батарея $it%" },
                            ).joinToString(" · "),
                            color = muted,
                        )
                        // The warning comes from the child's own stale flag, not from the age
                        // computed here.
                        if (child.stale) Text("Нет свежих данных", color = red)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.lastSync?.let { "Обновлено ${formatTime(it)}" } ?: "Ещё не обновлялось",
                    Modifier.weight(1f),
                    color = muted,
                )
                // Disabled while a sync is running.
                TextButton(refresh, enabled = !state.loading) { Text("Обновить") }
            }
            Feedback(state)
        }
    }
}

private fun age(time: Instant, now: Instant): String {
    // toMinutes truncates, and coerceAtLeast(0) turns a point time later than now into 0 minutes,
    // which reads "только что".
    val minutes = Duration.between(time, now).toMinutes().coerceAtLeast(0)
    // Traced: 0 minutes gives "только что", 59 gives "59 мин назад", 125 gives "2 ч назад" by
    // integer division, and 1440 or more gives the point's date and time through formatTime.
    return when {
        minutes < 1 -> "только что"
        minutes < 60 -> "$minutes мин назад"
        minutes < 24 * 60 -> "${minutes / 60} ч назад"
        else -> formatTime(time)
    }
}
