/*
 * Shows a Compose screen that either links this device to a server or, once a session exists,
 * shows the family screen. onCreate reads SessionStore once and picks Setup or Connected, and
 * passes the activity's finish as the callback to both. Setup has two paths that share one set of
 * form state. The token path is checked by setupConnect against the parent role. The invitation
 * path previews a six-digit code, confirms it in a dialog, then joins and saves the session. Every
 * request uses the same pattern: a working flag disables input, errors become text through
 * userError, and cancellation is rethrown.
 */
package ru.velsaren.app.live

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.velsaren.app.RyadomTheme

/**
 * Без сохранённой сессии показывает экран настройки, иначе — экран подключения.
 */
class LiveActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SessionStore(applicationContext)
        // The session is read once here, and the branch below is fixed for this activity instance,
        // so saving a session later does not swap Setup for Connected in place.
        val session = store.load()

        setContent {
            RyadomTheme {
                if (session == null) {
                    // Passing finish as the success callback means a completed setup closes the
                    // activity; the next launch finds the saved session and shows Connected.
                    Setup(store, ::finish)
                } else {
                    Connected(session, ::finish)
                }
            }
        }
    }
}


@Composable
fun Setup(
    store: SessionStore,
    onConnected: () -> Unit,
) {
    // Coroutines from this scope are cancelled when Setup leaves composition; the catch blocks
    // below rethrow that cancellation so it is never shown as an error message.
    val scope = rememberCoroutineScope()
    // origin starts from store.defaultOrigin and is used by both tabs and by the dialog's join.
    val origin = remember { mutableStateOf(store.defaultOrigin) }
    // Both tabs edit this one code state, so text typed on the token tab stays after switching
    // tabs; the digit filter only applies to later edits, and the check button needs exactly six
    // characters.
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // false selects the token tab at index 0, true the invitation tab at index 1.
    val pairing = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<PairingPreview?>(null) }
    // working is the single busy flag: it disables every field, tab and button, and setupRequest
    // refuses to start while it is true.
    val working = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    SetupColumn {
        Text("«Рядом» для Android", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = origin.value,
            onValueChange = { origin.value = it },
            label = { Text("Адрес сервера") },
            supportingText = { Text("Production: https://www.service.example") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working.value,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        TabRow(selectedTabIndex = if (pairing.value) 1 else 0) {
            Tab(selected = !pairing.value, enabled = !working.value, onClick = { pairing.value = false }) {
                Text("Токен", Modifier.padding(14.dp))
            }
            Tab(selected = pairing.value, enabled = !working.value, onClick = { pairing.value = true }) {
                Text("Код приглашения", Modifier.padding(14.dp))
            }
        }
        if (!pairing.value) {
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                label = { Text("Токен устройства") },
                supportingText = { Text("После связывания скопируйте токен с сайта «Руки» (5–128 символов)") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working.value,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The token length is checked after trimming, e.g. "  abcd " counts as 4 characters
            // and keeps the button disabled.
            Button(
                enabled = !working.value && origin.value.trim().isNotEmpty() &&
                    code.value.trim().length in 5..128,
                onClick = {
                    setupRequest(scope, working, message) {
                        // The token path accepts only a token whose server-reported role is
                        // "parent"; setupConnect throws otherwise and setupRequest turns that into
                        // message.
                        setupConnect(onConnected, store, origin.value, code.value, "parent")
                    }
                },
            ) { Text(if (working.value) "Проверяю" else "Подключить") }
        } else {
            // Each edit keeps digits only and at most six of them, e.g. pasting "12-34 567" yields
            // "123456".
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                label = { Text("Код приглашения") },
                supportingText = { Text("По телефону, SMS, мессенджеру или при нажатии «Изменить код».") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working.value,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text("Как вас увидят в семье") },
                supportingText = { Text("Например: Артём или Артём — Android") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working.value,
                singleLine = true,
            )
            // The name is trimmed before its length is checked, so a name made only of spaces
            // keeps the button disabled.
            Button(
                enabled = !working.value && origin.value.isNotBlank() && code.value.length == 6 &&
                    name.value.trim().length in 1..80,
                onClick = {
                    working.value = true
                    preview.value = null
                    message.value = null
                    scope.launch {
                        // Same busy and error handling as setupRequest, but any earlier preview is
                        // cleared first; a non-null result opens the confirmation dialog below.
                        try {
                            preview.value = FamilyRepository(
                                Api(origin.value, ""),
                            ).preview(code.value)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            message.value = userError(error)
                        } finally {
                            working.value = false
                        }
                    }
                },
            ) { Text("Проверить код") }
        }
        // Errors from every request appear here; a failed join leaves preview set, so its error
        // shows behind the still-open dialog.
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // Outside dismissal is ignored while working, so the dialog cannot be closed while a join is
    // running.
    preview.value?.let { invitation ->
        AlertDialog(
            onDismissRequest = { if (!working.value) preview.value = null },
            title = { Text("Подключиться к семье «${invitation.family}»?") },
            text = {
                Text(
                    "Твоё имя в семье: ${invitation.child}. Геопозицию смогут видеть: " +
                        "${invitation.parents.joinToString()}. После привязки «Рядом» объяснит, " +
                        "как работают разрешения. Передача начнётся только после твоего согласия и будет видна в " +
                        "уведомлении Android.",
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !working.value,
                    onClick = {
                        setupRequest(scope, working, message) {
                            // join runs on the IO dispatcher, and the session is saved with the
                            // trimmed origin before the dialog closes and onConnected runs; a
                            // failure in either step skips both and leaves the dialog open.
                            val joined = withContext(Dispatchers.IO) {
                                FamilyRepository(Api(origin.value, "")).join(code.value)
                            }
                            withContext(Dispatchers.IO) {
                                store.save(Session(origin.value.trim(), joined.token, joined.member))
                            }
                            preview.value = null
                            onConnected()
                        }
                    },
                ) { Text(if (working.value) "Привязываю" else "Принять и продолжить") }
            },
            dismissButton = {
                TextButton(enabled = !working.value, onClick = { preview.value = null }) { Text("Отмена") }
            },
        )
    }
}

/** Runs [block] unless a request is already running; failures other than cancellation land in [message]. */
internal fun setupRequest(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    message: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // working is set synchronously before launch, so a second tap in the same frame returns here
    // instead of starting a duplicate request.
    if (working.value) return
    working.value = true
    message.value = null
    // finally resets working whether block succeeds, fails or is cancelled.
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is caught before the general Exception handler because it is itself an
            // Exception; rethrowing it lets the coroutine end as cancelled.
            throw error
        } catch (error: Exception) {
            message.value = userError(error)
        } finally {
            working.value = false
        }
    }
}

/**
 * Checks a token by fetching the member it belongs to, requires the given role, then saves the
 * session and calls onConnected; any failure throws before anything is saved.
 */
internal suspend fun setupConnect(
    onConnected: () -> Unit,
    store: SessionStore,
    origin: String,
    token: String,
    admittedRole: String,
) {
    val connected = FamilyRepository(Api(origin, token)).me()
    // require throws IllegalArgumentException carrying this text, which setupRequest passes to
    // userError.
    require(connected.role == admittedRole) {
        "Токен принадлежит другой роли устройства."
    }
    // The save runs on the IO dispatcher; onConnected is called only after it finishes, back on
    // the caller's context.
    withContext(Dispatchers.IO) { store.save(Session(origin, token, connected)) }
    onConnected()
}

@Composable
fun Connected(session: Session, onClose: () -> Unit) {
    // The repository is rebuilt only when session changes, using that session's origin and token.
    val repository = remember(session) { FamilyRepository(Api(session.origin, session.token)) }
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val code = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    SetupColumn {
        Text(session.member.family, style = MaterialTheme.typography.headlineSmall)
        // Only the parent role gets the invite form; other roles see just the family name and the
        // close button.
        if (session.member.role == "parent") {
            Text("Пригласите ребёнка. Код можно использовать один раз в течение 10 минут.")
            OutlinedTextField(
                name.value,
                { name.value = it },
                Modifier.fillMaxWidth(),
                enabled = !working.value,
                label = { Text("Имя ребёнка") },
                singleLine = true,
            )
            Button(
                enabled = !working.value && name.value.trim().length in 1..80,
                onClick = {
                    working.value = true; code.value = null; message.value = null
                    scope.launch {
                        try {
                            // The string returned by pair is shown below inside a
                            // SelectionContainer, so it can be selected and copied.
                            code.value = repository.pair(name.value)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            message.value = userError(error)
                        } finally {
                            working.value = false
                        }
                    }
                },
            ) { Text("Создать код") }
            code.value?.let {
                SelectionContainer {
                    Text(it, style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace)
                }
            }
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // onClose is the activity's finish, as wired in onCreate.
        OutlinedButton(onClick = onClose) { Text("Отключить устройство") }
    }
}

/**
 * Scaffold padding is applied outside the scroll and the 20dp padding inside it, so the inner
 * padding scrolls with the content; children are spaced 12dp apart.
 */
@Composable
private fun SetupColumn(content: @Composable ColumnScope.() -> Unit) = Scaffold { padding ->
    Column(
        Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
