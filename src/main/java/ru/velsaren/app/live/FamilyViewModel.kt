/*
 * Keeps the screens' FamilyUi state for the session loaded from SessionStore and runs every call
 * to the server for it. visible() and hidden() start and stop a 15-second refresh loop. Each user
 * action goes through action(), which allows one at a time, turns its result or error into a
 * message and then refreshes. The child's SOS is stored with a retry key before sending, then
 * polled every 5 seconds until viewed. When the stored session changes, the state is rebuilt, and
 * async results check the session by identity so a reply for an old session is dropped.
 */
package ru.velsaren.app.live

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.velsaren.app.push.RuStoreRegistration

/**
 * The family as the screens see it, for the session in [SessionStore]: refreshed while the activity
 * is visible, and replaced as soon as another session is saved or the stored one is cleared.
 */
class FamilyViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    private val alerts = ParentAlerts(application)
    /**
     * Replaced only in sessionChanged. Code that awaits a server reply compares this reference
     * with the one it started with.
     */
    private var session = store.load()
    private val state = MutableStateFlow(FamilyUi())
    val ui: StateFlow<FamilyUi> = state.asStateFlow()
    private var refresher: Job? = null
    private var sosWatch: Job? = null
    private var visible = false
    /**
     * Registered at construction and closed in onCleared. The callback receives no data and
     * reloads the session itself.
     */
    private val sessionWatch = store.observeSessionChanges(::sessionChanged)

    init {
        restore()
    }

    fun visible() {
        visible = true
        // Cancelling first keeps repeated visible() calls from starting a second loop.
        refresher?.cancel()
        refresher = viewModelScope.launch {
            while (true) {
                // Refreshes right away, then every REFRESH_MILLIS until hidden() or a new
                // visible() cancels the job.
                refresh()
                delay(REFRESH_MILLIS)
            }
        }
    }

    fun hidden() {
        visible = false
        refresher?.cancel()
    }

    fun reload() {
        // A one-off refresh outside the refresher, so hidden() does not cancel it.
        viewModelScope.launch { refresh() }
    }

    /** The parent's push status: RuStore registration for the current parent session. */
    fun notificationsChanged() {
        // Does nothing without a parent session.
        val current = session?.takeIf { it.member.role == "parent" } ?: return
        viewModelScope.launch {
            val status = RuStoreRegistration.refresh(getApplication(), current)
            // The status is dropped if the session was replaced while registration was running.
            if (session === current) state.update { it.copy(pushStatus = status) }
        }
    }

    /**
     * The returned text becomes the UI message once the action finishes.
     */
    fun checkIn() = action { it.checkIn(); "Родители получили отметку «Я дошёл/дошла»." }

    /**
     * Sends the SOS under the key kept in SessionStore, so a retry after a failure is the same
     * incident; then follows its status until a parent has seen it.
     */
    fun sos() = action { repository ->
        val key = store.loadSos().pendingKey ?: UUID.randomUUID().toString()
        // The key is stored before sending, so after a failure or a restart the next sos() reuses
        // it instead of creating a new UUID.
        store.saveSos(SessionStore.SavedSos(pendingKey = key))
        val submission = try {
            repository.sendSos(key)
        } catch (error: Exception) {
            // The retry flag is set on failure and cleared after a successful send. Rethrowing
            // lets action() turn the error into the message.
            if (error !is CancellationException) state.update { it.copy(retrySos = true) }
            throw error
        }
        store.saveSos(SessionStore.SavedSos(incident = submission.receipt))
        state.update { it.copy(sos = submission.receipt, retrySos = false) }
        watchSos(repository, submission.receipt)
        // Null leaves no message. The SOS state is shown through sos instead.
        null
    }

    /** Disconnects this device on the server, then forgets the session. */
    fun leaveFamily() = action {
        // If the server call throws, the stored session is kept and the error becomes the message.
        it.disconnect()
        store.clear()
        null
    }

    fun selectHistory(childId: Int) {
        // Without a session this does nothing. It bypasses action(), so it is not blocked by a
        // pending action and does not trigger a refresh.
        val repository = repository() ?: return
        // Old points are cleared at once so another child's history is never shown under the new
        // selection.
        state.update { it.copy(historyId = childId, history = null) }
        viewModelScope.launch {
            try {
                val points = repository.history(childId)
                // A late reply is dropped if the selection changed meanwhile. Selecting A then B
                // discards A's points.
                state.update { if (it.historyId == childId) it.copy(history = points) else it }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state.update { it.copy(message = userError(error)) }
            }
        }
    }

    fun createZone(name: String, latitude: Double, longitude: Double, radius: Int) =
        action { it.createZone(name, latitude, longitude, radius); "Место «$name» сохранено." }

    fun revoke(childId: Int) = action {
        it.revoke(childId)
        // The open history is closed only if it belongs to the revoked child.
        state.update { ui -> if (ui.historyId == childId) ui.copy(historyId = null, history = null) else ui }
        "Доступ устройства отозван."
    }

    fun eraseHistory() = action {
        it.eraseHistory()
        state.update { ui -> ui.copy(historyId = null, history = null) }
        "История семьи удалена."
    }

    fun acknowledgeSos(incidentId: String) = action {
        // Local changes follow only after the server accepts. On failure the notification and the
        // inbox entry stay.
        it.acknowledgeSos(incidentId)
        alerts.dismiss(incidentId)
        state.update { ui -> ui.copy(inbox = ui.inbox.filter { alert -> alert.incidentId != incidentId }) }
        null
    }

    override fun onCleared() {
        sessionWatch.close()
        super.onCleared()
    }

    /**
     * A new repository is built from the current session on each call. With no session it is null,
     * and actions become no-ops.
     */
    private fun repository(): FamilyRepository? = session?.let { FamilyRepository(Api(it.origin, it.token)) }

    /** Runs one user action at a time; its result or error becomes the message, then data reloads. */
    private fun action(block: suspend (FamilyRepository) -> String?) {
        // Silently returns when there is no session or another action is still pending.
        val repository = repository() ?: return
        if (state.value.actionPending) return
        state.update { it.copy(actionPending = true, message = null) }
        viewModelScope.launch {
            val message = try {
                block(repository)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                userError(error)
            }
            // actionPending is cleared on success and failure alike, and a refresh follows either
            // way.
            state.update { it.copy(actionPending = false, message = message) }
            refresh()
        }
    }

    private suspend fun refresh() {
        // The session is captured once. Every write below checks it against the live session.
        val current = session ?: return
        val repository = FamilyRepository(Api(current.origin, current.token))
        state.update { it.copy(loading = true) }
        try {
            // Taken before any request and passed to ParentAlerts along with the inbox.
            val requestedAt = Instant.now()
            val member = repository.me()
            val next = if (member.role == "parent") {
                val inbox = repository.inbox()
                alerts.update(current, inbox, requestedAt)
                // Requests run one after another. If any throws, the catch below keeps the
                // previous data and sets syncError.
                state.value.copy(
                    children = repository.children(),
                    events = repository.events(),
                    zones = repository.zones(),
                    inbox = inbox,
                )
            } else {
                // A child session refreshes only its member. Parent-only lists keep whatever the
                // state already holds.
                state.value
            }
            if (session === current) {
                state.value = next.copy(member = member, loading = false, lastSync = Instant.now(), syncError = null)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (session === current) state.update { it.copy(loading = false, syncError = userError(error)) }
        }
    }

    /**
     * Builds a fresh FamilyUi, dropping everything from the previous session. The saved SOS is
     * read only for a child role, and the push status only for a parent.
     */
    private fun restore() {
        sosWatch?.cancel()
        val saved = if (session?.member?.role == "child") store.loadSos() else SessionStore.SavedSos()
        state.value = FamilyUi(
            member = session?.member,
            sos = saved.incident,
            retrySos = saved.pendingKey != null,
            pushStatus = if (session?.member?.role == "parent") RuStoreRegistration.initialStatus(getApplication()) else null,
        )
        val repository = repository()
        // Polling resumes for a saved incident that no parent has viewed yet.
        if (repository != null && saved.incident?.viewed == false) watchSos(repository, saved.incident)
    }

    private fun sessionChanged() {
        val next = store.load()
        // Notifications that leave token and origin unchanged are ignored.
        if (next?.token == session?.token && next?.origin == session?.origin) return
        session = next
        restore()
        // When visible, restarting the loop refreshes immediately. Otherwise one reload runs.
        if (visible) visible() else reload()
        notificationsChanged()
    }

    private fun watchSos(repository: FamilyRepository, incident: SosStatus) {
        sosWatch?.cancel()
        sosWatch = viewModelScope.launch {
            var status = incident
            // The loop ends once the incident is viewed. Each poll waits SOS_POLL_MILLIS first, so
            // the first check comes 5 seconds after the send or the restore.
            while (!status.viewed) {
                delay(SOS_POLL_MILLIS)
                status = try {
                    repository.sosStatus(status.incidentId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failed poll keeps the last status and tries again after the next delay.
                    continue
                }
                // Every status received is saved, so a restart resumes from the latest one.
                store.saveSos(SessionStore.SavedSos(incident = status))
                state.update { it.copy(sos = status) }
            }
        }
    }

    private companion object {
        const val REFRESH_MILLIS = 15_000L
        const val SOS_POLL_MILLIS = 5_000L
    }
}
