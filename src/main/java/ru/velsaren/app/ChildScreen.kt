package ru.velsaren.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.delay
import ru.velsaren.app.live.Child
import ru.velsaren.app.live.FamilyUi
import ru.velsaren.app.live.GeoPoint
import ru.velsaren.app.live.Member
import ru.velsaren.app.live.Sharing
import ru.velsaren.app.map.FamilyMap

/**
 * Экран ребёнка: приветствие, состояние передачи геопозиции, своя последняя
 * точка, отметка «я дошёл», SOS с подтверждением, быстрый звонок и
 * отключение телефона от семьи с подтверждением.
 */
@Composable
fun ChildScreen(
    state: FamilyUi,
    sharing: Sharing,
    notice: String?,
    point: GeoPoint?,
    dial: () -> Unit,
    checkIn: () -> Unit,
    sos: () -> Unit,
    disconnect: () -> Unit,
    onPermissions: (() -> Unit)? = null,
    onLeaveFamily: (() -> Unit)? = null,
) {
    // Both dialog flags are created before the member check below, so they exist on every
    // composition; each is cleared only by its own dialog's buttons or dismissal, which keeps an
    // open dialog visible across recompositions.
    var showSos by remember { mutableStateOf(false) }
    var showDisconnect by remember { mutableStateOf(false) }
    // Without a member nothing is drawn, neither the column nor either dialog, even if a flag was
    // left set earlier.
    val member = state.member ?: return
    // Computed once per composition and reused below to decide whether the child's own point is
    // shown at all.
    val sharingActive = sharing.isSharingActive()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cards and buttons are laid out top to bottom in this order inside one scrollable column
        // spaced 14 dp apart.
        ChildGreeting(member)

        // The notice line and the permission button both live inside this card; the button is
        // offered only while sharing is inactive and a callback was supplied.
        SharingCard(member, sharing, notice, onPermissions)

        // своя точка показывается только при активной передаче
        OwnLocationCard(member, point?.takeIf { sharingActive })

        // The check-in callback fires directly on tap, while a tap on SOS only raises the
        // confirmation flag, so sos() can run only from the dialog's confirm button.
        ChildActions(
            state = state,
            onIWasFine = checkIn,
            onSosTapped = { showSos = true },
        )

        // Shows how far the last SOS got, placed right under the buttons that send it.
        ChildFeedback(state)

        SectionTitle("Быстрый звонок")
        // Calling a parent needs no confirmation and, unlike the other actions, is not disabled
        // while an action is pending.
        FilledTonalButton(
            onClick = dial,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = BlueSoft,
                contentColor = Ink,
            ),
        ) {
            Text("Позвонить родителю")
        }

        // The leave button appears only when the caller passes a handler, and it acts at once
        // without a confirmation dialog.
        if (onLeaveFamily != null) {
            TextButton(onClick = onLeaveFamily) {
                Text("Выйти из семьи")
            }
        }

        // Opening the disconnect dialog is blocked while another action is pending; the disconnect
        // itself runs only after confirmation.
        TextButton(
            onClick = { showDisconnect = true },
            enabled = !state.actionPending,
        ) {
            Text("Отключить этот телефон")
        }
    }

    // Confirming clears the flag before calling sos(), so the dialog closes even if the call
    // recomposes the screen; dismissing or tapping outside clears the flag without sending
    // anything.
    if (showSos) {
        AlertDialog(
            onDismissRequest = { showSos = false },
            confirmButton = {
                TextButton(onClick = { showSos = false; sos() }) { Text("Да, нужна помощь") }
            },
            dismissButton = {
                TextButton(onClick = { showSos = false }) { Text("Нет, всё в порядке") }
            },
            title = { Text("Вызвать помощь?") },
            text = {
                Text(
                    "Родители получат SOS и координаты, если телефон их определит.",
                )
            },
        )
    }

    // Same pattern as the SOS dialog: disconnect() runs only from the confirm button, after the
    // flag is reset.
    if (showDisconnect) {
        AlertDialog(
            onDismissRequest = { showDisconnect = false },
            confirmButton = {
                TextButton(onClick = { showDisconnect = false; disconnect() }) {
                    Text("Отключить этот телефон")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDisconnect = false }) { Text("Остаться") }
            },
            title = { Text("Прекратить передачу?") },
            text = {
                Text(
                    "Телефон больше не будет автоматически передавать геопозицию, а родитель перестанет видеть его на карте.",
                )
            },
        )
    }
}

/**
 * Header row with a large warm avatar, a bold greeting with the member's name and the family name
 * beneath it.
 */
@Composable
private fun ChildGreeting(member: Member) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundAvatar(member.name, size = 64.dp, warm = true)
        Column(modifier = Modifier.padding(start = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Привет, ${member.name}!",
                color = Ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Семья «${member.family}»",
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Status card for location sharing: its colours follow whether sharing is sent or waiting, and its
 * bottom line is either a stop hint or a permission button.
 */
@Composable
private fun SharingCard(
    member: Member,
    sharing: Sharing,
    notice: String?,
    onPermissions: (() -> Unit)?,
) {
    // Only SENT and WAITING count as working and get the mint card and icon; every other Sharing
    // value gets the blue variant.
    val working = sharing == Sharing.SENT || sharing == Sharing.WAITING
    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = if (working) MintSoft else BlueSoft),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTile(Icons.Default.LocationOn, if (working) Mint else Blue, Color.White, size = 38.dp, corner = 12.dp)
                Column(modifier = Modifier.padding(start = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(sharing.label, color = Ink, fontWeight = FontWeight.Bold)
                    // joinToString uses ", " as its separator, so parents A and B give "A, B"; an
                    // empty list yields an empty string, which ifBlank replaces with the generic
                    // phrase.
                    Text(
                        "Кто видит точки: ${member.parents.joinToString().ifBlank { "родители семьи" }}.",
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A null notice adds no line; any text is shown in red under the header.
            if (notice != null) Text(notice, color = Red)
            // This branch uses isSharingActive rather than the working flag above, so the hint and
            // the permission button follow that method alone.
            if (sharing.isSharingActive()) {
                Text(
                    "Остановить передачу можно через уведомление «Рядом».",
                    color = Muted, style = MaterialTheme.typography.bodySmall,
                )
            } else if (onPermissions != null) {
                TextButton(onClick = onPermissions) { Text("Включить передачу геопозиции") }
            }
        }
    }
}

/**
 * Shows either a small map with the child's last point or a placeholder row when no point is
 * given.
 */
@Composable
private fun OwnLocationCard(member: Member, point: GeoPoint?) {
    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // The remembered clock starts at the time of first composition and is what the staleness
        // check and the map compare against.
        var now by remember { mutableStateOf(Instant.now()) }
        if (point != null) {
            // The Unit key starts the loop once while a point is present and does not restart it
            // when the point changes; leaving this branch cancels it because the effect exits
            // composition.
            LaunchedEffect(Unit) {
                // обновляет текущее время, чтобы пересчитать «устарела ли точка»
                while (true) {
                    now = Instant.now()
                    delay(30_000)
                }
            }
            // The point is marked stale when its time is more than 300 s before now; a point taken
            // 330 s earlier is stale. Because now advances only every 30 s, the flag can lag by up
            // to that long.
            Text(
                "Моя последняя точка",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = Ink, fontWeight = FontWeight.SemiBold,
            )
            // только своя точка, без зон
            FamilyMap(
                children = listOf(Child(member.id, "Я", point, point.time.isBefore(now.minusSeconds(300)))),
                zones = emptyList(),
                selectedChild = member.id,
                now = now,
                mapHeight = 172.dp,
            )
        } else {
            // Placeholder shown when the caller passes no point, either because none exists yet or
            // because sharing is inactive.
            Row(modifier = Modifier.fillMaxWidth().background(Color.White).padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTile(Icons.Default.Map, BlueSoft, Blue, size = 40.dp)
                Column(modifier = Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Моя геопозиция", color = Ink, fontWeight = FontWeight.SemiBold)
                    Text("Точка появится, когда телефон определит местоположение.", color = Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Check-in and SOS buttons; both are disabled while state.actionPending is true, so neither can be
 * sent twice in parallel.
 */
@Composable
private fun ChildActions(
    state: FamilyUi,
    onIWasFine: () -> Unit,
    onSosTapped: () -> Unit,
) {
    Button(
        onClick = onIWasFine,
        modifier = Modifier.fillMaxWidth().heightIn(min = 55.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Mint),
        enabled = !state.actionPending,
    ) { Text("Я дошёл/дошла") }
    // One combined phrase is set as the button's content description, so accessibility services
    // read a single label instead of the two separate texts.
    val sosLabel = if (state.retrySos) "Повторить отправку SOS" else "SOS · Нужна помощь"
    Button(
        onClick = onSosTapped,
        modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp).semantics { contentDescription = sosLabel },
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Red),
        enabled = !state.actionPending,
    ) {
        // The icon has no description of its own because the button's semantics already carry the
        // full label.
        Icon(Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text("SOS", fontSize = 25.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp)
            Text(
                if (state.retrySos) "Повторить отправку" else "Нужна помощь",
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Reports SOS delivery: either the server-received or parent-viewed message, or a retry warning,
 * followed by the shared feedback block.
 */
@Composable
private fun ChildFeedback(state: FamilyUi) {
    // While a retry is pending the last SOS status is suppressed, so the warning below replaces it
    // rather than appearing beside it.
    val sos = state.sos?.takeIf { !state.retrySos }
    if (sos != null) {
        Text(
            if (sos.viewed) "Родитель подтвердил, что увидел SOS."
            else "Сервер получил SOS. Ждём подтверждения родителя.",
            color = Ink,
            fontWeight = FontWeight.SemiBold,
        )
    }
    if (state.retrySos) {
        Text("Подтверждения от сервера пока нет. При опасности звони 112.", color = Red)
    }
    // Feedback is drawn after the SOS lines in every case, including when there is no SOS.
    Feedback(state)
}
