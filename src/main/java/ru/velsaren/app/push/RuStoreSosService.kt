/*
 * Handles RuStore push callbacks by fetching the family inbox and showing SOS alerts to a
 * signed-in parent. A valid SOS message shows only its own incident. A deleted-messages notice
 * refreshes alerts from the whole inbox. A new token is re-registered. The work after parsing goes
 * through onParent, which blocks the callback thread on IO.
 */
package ru.velsaren.app.push

import android.util.Log

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import ru.velsaren.app.live.Api
import ru.velsaren.app.live.FamilyRepository
import ru.velsaren.app.live.ParentAlerts
import ru.velsaren.app.live.Session
import ru.velsaren.app.live.SessionStore
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class RuStoreSosService : RuStoreMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Invalid, non-SOS or stale payloads return here without any network call.
        val push = SosPush.parse(message.data) ?: return
        syncInbox(push.incidentId)
    }

    override fun onDeletedMessages() = syncInbox(expectedIncidentId = null)

    override fun onNewToken(token: String) = onParent { RuStoreRegistration.refresh(this, it, token) }

    private fun syncInbox(expectedIncidentId: String?) = onParent { session ->
        val alerts = ParentAlerts(this)
        // When posting is not possible the inbox is never fetched.
        if (!alerts.canPost()) return@onParent
        val time = Instant.now()
        val inbox = FamilyRepository(Api(session.origin, session.token)).inbox()
        // If the pushed incident is missing from the inbox, nothing is shown and no full update
        // runs.
        if (expectedIncidentId != null) inbox.firstOrNull { it.incidentId == expectedIncidentId }?.let { alerts.show(session, it) }
        else alerts.update(session, inbox, time)
    }

    private fun onParent(action: suspend (Session) -> Unit) {
        // A missing session or a non-parent role skips the action entirely.
        SessionStore(this).load()?.takeIf { it.member.role == "parent" }?.let {
            try {
                // After 15000 ms, withTimeoutOrNull cancels the action and returns null, and
                // nothing is logged.
                runBlocking(Dispatchers.IO) { withTimeoutOrNull(15_000) { action(it) } }
            } catch (_: Exception) {
                Log.w("VelsarenPush", "Family SOS synchronization failed")
            }
        }
    }
}
