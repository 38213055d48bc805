/*
 * Draws the family setup screen, where a pair of chips switches between a child branch and a
 * parent branch, and each branch's button hands setupRequest a suspend action built by pairParent
 * or pairChild. The parent action calls setupConnect with the typed device token, while the child
 * action fetches a pairing preview and stores it in disclosed. All state comes in as MutableState
 * from the caller, and busy disables both chips, the active text field and the active button, and
 * shows a progress bar.
 */
package ru.velsaren.app.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Body of the setup column: parent mode connects with a token, child mode redeems a pairing code. */
@Composable
fun ColumnScope.SetupColumnContent(
    scope: CoroutineScope,
    store: SessionStore,
    onConnected: () -> Unit,
    origin: MutableState<String>,
    busy: MutableState<Boolean>,
    disclosed: MutableState<PairingPreview?>,
    parentMode: MutableState<Boolean>,
    token: MutableState<String>,
    message: MutableState<String?>,
    childCode: MutableState<String>,
) {
    Text("Подключение к семье", style = MaterialTheme.typography.headlineSmall)
    Text("Закрытая тестовая сборка")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Exactly one chip is selected at a time because both read the same parentMode flag, with
        // the child chip shown as selected when it is false.
        FilterChip(
            selected = !parentMode.value,
            onClick = { parentMode.value = false },
            enabled = !busy.value,
            label = { childChipLabel() },
        )
        FilterChip(
            selected = parentMode.value,
            onClick = { parentMode.value = true },
            enabled = !busy.value,
            label = { parentChipLabel() },
        )
    }
    if (parentMode.value) {
        OutlinedTextField(
            value = token.value,
            onValueChange = {
                token.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { tokenLabel() },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // The button stays disabled while busy or while the token is blank or only whitespace, so
        // an empty token never reaches setupConnect.
        Button(
            onClick = {
                setupRequest(
                    scope,
                    busy,
                    message,
                    pairParent(origin, token, onConnected, store),
                )
            },
            enabled = !busy.value && token.value.isNotBlank(),
        ) { connectButtonLabel() }
    } else {
        Text(
            "Введи код от взрослого, которому доверяешь. " +
                "Перед привязкой покажем, кто сможет видеть твою геопозицию.",
        )
        // Each edit clears disclosed, so a preview fetched for an earlier code is not kept next to
        // a different code.
        OutlinedTextField(
            value = childCode.value,
            onValueChange = {
                childCode.value = it
                disclosed.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { childCodeLabel() },
            singleLine = true,
        )
        // This button also requires a non-blank origin, because pairChild builds its Api from
        // origin.value.
        Button(
            onClick = {
                setupRequest(
                    scope,
                    busy,
                    message,
                    pairChild(origin, childCode, disclosed),
                )
            },
            enabled = !busy.value && childCode.value.isNotBlank() && origin.value.isNotBlank(),
        ) { childButtonLabel() }
    }
    // This notice shows whenever origin is blank, in either mode.
    if (origin.value.isBlank()) Text("Сервер в сборке не настроен.")
    if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // When message is non-null it is shown in the theme's error colour, and nothing is shown when
    // it is null.
    message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * The lambda reads origin and token only when it runs, so it uses the values at tap time, and it
 * trims the token, so "  abc " is sent as "abc".
 */
private fun pairParent(
    origin: MutableState<String>,
    token: MutableState<String>,
    onConnected: () -> Unit,
    store: SessionStore,
): suspend () -> Unit = { setupConnect(onConnected, store, origin.value, token.value.trim(), "parent") }

/**
 * Each run builds a new FamilyRepository over a new Api for the current origin, and it trims the
 * code before preview.
 */
private fun pairChild(
    origin: MutableState<String>,
    childCode: MutableState<String>,
    disclosed: MutableState<PairingPreview?>,
): suspend () -> Unit = { disclosed.value = FamilyRepository(Api(origin.value)).preview(childCode.value.trim()) }

/**
 * These label helpers only wrap fixed Text strings for the chips, fields and buttons above.
 */
@Composable
private fun childChipLabel() = Text("Я ребёнок")

@Composable
private fun parentChipLabel() = Text("Я родитель")

@Composable
private fun tokenLabel() = Text("Токен устройства")

@Composable
private fun connectButtonLabel() = Text("Подключить")

@Composable
private fun childCodeLabel() = Text("Код приглашения")

@Composable
private fun childButtonLabel() = Text("Проверить код")
