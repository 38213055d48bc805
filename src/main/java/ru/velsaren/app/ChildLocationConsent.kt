/*
 * Picks the next step of the child location-sharing flow and shows the consent dialog for it.
 * nextChildLocationStep checks its inputs in a fixed priority: no step while sharing runs or after
 * a pause, then the explanation, then notification permission, then location permission, and START
 * only when both are GRANTED. childLocationConsentScope hashes origin and token, and
 * ChildLocationConsentStore stores that hash with the choice, so the choice is tied to one
 * session. The dialog only calls back, and dismissing it counts as declining.
 */
package ru.velsaren.app

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.security.MessageDigest
import java.util.Base64
import ru.velsaren.app.live.Sharing

/**
 * Branch order decides the result. For example, ALLOWED with notifications GRANTED and location
 * SETTINGS gives OPEN_LOCATION_SETTINGS.
 */
internal fun nextChildLocationStep(
    choice: ChildLocationChoice,
    sharingActive: Boolean,
    notifications: ChildPermissionAccess,
    location: ChildPermissionAccess,
): ChildLocationStep = when {
    // Active sharing wins over every other input, even an UNDECIDED choice.
    sharingActive || choice == ChildLocationChoice.PAUSED -> ChildLocationStep.NONE
    choice == ChildLocationChoice.UNDECIDED -> ChildLocationStep.EXPLAIN
    // Notification permission is settled before location is looked at.
    notifications == ChildPermissionAccess.REQUESTABLE -> ChildLocationStep.REQUEST_NOTIFICATIONS
    notifications == ChildPermissionAccess.SETTINGS -> ChildLocationStep.OPEN_NOTIFICATION_SETTINGS
    location == ChildPermissionAccess.REQUESTABLE -> ChildLocationStep.REQUEST_LOCATION
    location == ChildPermissionAccess.SETTINGS -> ChildLocationStep.OPEN_LOCATION_SETTINGS
    else -> ChildLocationStep.START
}

/**
 * Any state other than these three counts as active.
 */
internal fun Sharing.isSharingActive(): Boolean =
    this != Sharing.OFF && this != Sharing.NO_NOTIFICATION && this != Sharing.REVOKED

// Hash of origin and token, so a stored choice only applies to the same session.
internal fun childLocationConsentScope(origin: String, token: String): String {
    // The NUL separator stops pairs such as "ab"/"c" and "a"/"bc" from hashing alike.
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest("$origin\u0000$token".toByteArray())
    // 32 digest bytes encode to 43 URL-safe characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

@Composable
internal fun ChildLocationConsentDialog(
    parents: List<String>,
    onAllow: () -> Unit,
    onDecline: () -> Unit,
) {
    // An empty list, or names that join to blank text, shows the generic recipients instead.
    val recipients = parents.joinToString().ifBlank { "родители, подключённые к семье" }
    // Dismissing the dialog counts as declining.
    AlertDialog(
        onDismissRequest = onDecline,
        confirmButton = { TextButton(onClick = onAllow) { Text("Понятно") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("Не сейчас") } },
        title = { Text("Экстренное местоположение") },
        text = {
            Text(
                "Телефон будет отправлять координаты и при выключенном экране, пока идёт передача. " +
                    "Кто увидит точки: $recipients.\n\n" +
                    "Android покажет уведомление о передаче. Через него её можно остановить.",
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
    )
}
