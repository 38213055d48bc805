package ru.velsaren.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.velsaren.app.live.ParentAlertTestResult
import ru.velsaren.app.live.ParentAlerts
import ru.velsaren.app.live.ParentBackgroundService
import ru.velsaren.app.live.ParentBackgroundStatus
import ru.velsaren.app.live.SessionStore
import ru.velsaren.app.push.RuStoreSosService

@RunWith(RobolectricTestRunner::class)
class BackgroundSosTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(application.getSystemService(NotificationManager::class.java))
    private lateinit var parent: String
    private lateinit var child: String

    @Before
    fun parentPhoneWithAChild() {
        parent = standIn.parent()
        child = standIn.child(parent, "Артём").token
        signIn(parent)
        parentPhone()
    }

    /**
     * Only notifications on the SOS channel are counted, so notifications on other channels never
     * change the totals.
     */
    private fun sosNotices() = notifications.allNotifications.filter { it.channelId == ParentAlerts.CHANNEL_ID }

    @Test
    fun backgroundReceptionPostsSosAndStops() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onAllNodesWithText("Профиль").onFirst().performClick()
        compose.onNodeWithText("Включить фоновый приём").performClick()
        compose.onNodeWithText("Разрешить в фоне").performClick()
        compose.waitForIdle()
        // The tap only records a start request; the test reads that intent and builds the service
        // from it, doing Android's part.
        val started = shadowOf(application).nextStartedService
        assertEquals(ParentBackgroundService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(ParentBackgroundService::class.java, started).create().startCommand(0, 1)
        until { ParentBackgroundService.status.value == ParentBackgroundStatus.ACTIVE }
        compose.waitFor("Фоновый приём SOS работает.", substring = false)
        runBlocking { repo(child).sendSos("key-1") }
        until { sosNotices().size == 1 }
        // The stop button's PendingIntent is unwrapped to its saved intent and delivered as a
        // second start command, as a tap on the button would.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Остановить" }
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        service.destroy()
        assertEquals(ParentBackgroundStatus.OFF, ParentBackgroundService.status.value)
        // After the stop, resumeIfEnabled must start nothing, so stopping from the notification
        // also turns off resuming.
        ParentBackgroundService.resumeIfEnabled(application)
        assertNull(shadowOf(application).nextStartedService)
        scenario.close()
    }

    @Test
    fun lostAccessEndsReception() {
        ParentBackgroundService.requestStart(application)
        val service = Robolectric.buildService(ParentBackgroundService::class.java).create().startCommand(0, 1)
        until { ParentBackgroundService.status.value == ParentBackgroundStatus.ACTIVE }
        // Disconnecting the parent on the server is expected to make the service stop itself,
        // which until waits for; the status then reads ACCESS_LOST.
        runBlocking { repo(parent).disconnect() }
        until { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        assertEquals(ParentBackgroundStatus.ACCESS_LOST, ParentBackgroundService.status.value)
    }

    @Test
    fun sosNotificationOpensTheAlertsOnce() {
        runBlocking { repo(child).sendSos("key-1") }
        val open = Intent(application, MainActivity::class.java).setAction(ParentAlerts.OPEN_SOS_ACTION)
        val scenario = ActivityScenario.launch<MainActivity>(open)
        compose.waitFor("Артём просит о помощи", substring = false)
        compose.onAllNodesWithText("Профиль").onFirst().performClick()
        // After recreate the profile screen is still shown, so the same launch intent does not
        // open the alerts a second time; a fresh onNewIntent with the action does.
        scenario.recreate()
        compose.onNodeWithText("Семья «Ивановы»").assertExists()
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(open)) }
        compose.waitFor("Артём просит о помощи", substring = false)
        scenario.close()
    }

    @Test
    fun pushedSosIsPostedOnceAndOthersAreDropped() {
        // A real SOS supplies an incident id that the pushes can match.
        val incident = runBlocking { repo(child).sendSos("key-1") }.receipt.incidentId
        val service = Robolectric.buildService(RuStoreSosService::class.java).create().get()
        fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*data)))
        val now = Instant.now().toString()
        // The first four pushes post nothing: one sent 400 s ago, one with the id uppercased, one
        // of type news, and one with a different incident id.
        push("type" to "sos", "incident_id" to incident, "sent_at" to Instant.now().minusSeconds(400).toString())
        push("type" to "sos", "incident_id" to incident.uppercase(), "sent_at" to now)
        push("type" to "news", "incident_id" to incident, "sent_at" to now)
        push("type" to "sos", "incident_id" to "00000000-0000-0000-0000-000000000000", "sent_at" to now)
        assertEquals(0, sosNotices().size)
        push("type" to "sos", "incident_id" to incident, "sent_at" to now)
        // The posted notification is tagged with the incident id.
        assertEquals(incident, sosNotices().single().let { notifications.activeNotifications.single().tag })
        // Once it is dismissed, a repeated push for the same incident posts nothing, so each
        // incident is shown only once.
        application.getSystemService(NotificationManager::class.java).cancelAll()
        push("type" to "sos", "incident_id" to incident, "sent_at" to now)
        assertEquals(0, notifications.activeNotifications.size)
        // A new token leaves the push client uninitialized.
        service.onNewToken("new-token")
        assertFalse(RuStorePushClient.isInitialized())
    }

    @Test
    fun localTestAlertIsLimitedAndSaysWhyItIsBlocked() {
        val alerts = ParentAlerts(application)
        // A second test alert right after the first is TOO_SOON, and after 4 s another one posts.
        assertEquals(ParentAlertTestResult.POSTED, alerts.postTest())
        assertEquals(ParentAlertTestResult.TOO_SOON, alerts.postTest())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        assertEquals(ParentAlertTestResult.POSTED, alerts.postTest())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        // With notifications disabled the result is BLOCKED; with the session cleared it is
        // NO_PARENT.
        notifications.setNotificationsEnabled(false)
        assertEquals(ParentAlertTestResult.BLOCKED, alerts.postTest())
        SessionStore(application).clear()
        assertEquals(ParentAlertTestResult.NO_PARENT, alerts.postTest())
    }

    companion object {
        @get:ClassRule @JvmStatic
        val standIn = StandIn()
    }
}
