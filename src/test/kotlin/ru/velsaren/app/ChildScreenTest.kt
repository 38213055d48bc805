package ru.velsaren.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.velsaren.app.live.JoinedChild
import ru.velsaren.app.live.Sharing
import ru.velsaren.app.live.TrackingService
import ru.velsaren.app.live.saveJoinedSession

@RunWith(RobolectricTestRunner::class)
class ChildScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var parent: String
    private lateinit var child: JoinedChild
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun childPhone() {
        parent = standIn.parent()
        child = standIn.child(parent, "Артём")
        runBlocking { saveJoinedSession(store(), ORIGIN, child) }
        forgetEarlierApplications()
    }

    /**
     * The default stores PAUSED consent, so the screen opens straight to the greeting; null stores
     * nothing, and the emergency-location prompt appears instead.
     */
    private fun open(consent: ChildLocationChoice? = ChildLocationChoice.PAUSED) {
        consent?.let { ChildLocationConsentStore(application).write(store().load()!!, it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitFor("Привет, Артём!")
    }

    /**
     * Every test calls open, so scenario is always set by the time this runs.
     */
    @After
    fun close() = scenario.close()

    private fun sendSos() {
        // An SOS takes two taps: the button, then the confirmation.
        compose.onNodeWithContentDescription("SOS · Нужна помощь").performClick()
        compose.onNodeWithText("Да, нужна помощь").performClick()
    }

    @Test
    fun checkInReachesTheParent() {
        open()
        compose.onNodeWithText("Я дошёл/дошла").performClick()
        compose.waitFor("Родители получили отметку «Я дошёл/дошла».")
        assertEquals("check_in", runBlocking { repo(parent).events() }.first().kind)
    }

    @Test
    fun sosIsFollowedUntilAParentHasSeenIt() {
        open()
        sendSos()
        compose.waitFor("Сервер получил SOS. Ждём подтверждения родителя.")
        runBlocking { repo(parent).acknowledgeSos(repo(parent).inbox().single().incidentId) }
        // Advancing the main looper 6 s lets the screen's delayed work run before the
        // acknowledgement is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitFor("Родитель подтвердил, что увидел SOS.")
    }

    @Test
    fun unsentSosIsRetriedWithTheSameKey() {
        open()
        // With the server stopped the SOS cannot be delivered; finally restarts it so the later
        // steps and tests still have a server.
        standIn.server.stop()
        try {
            sendSos()
            compose.waitFor("Подтверждения от сервера пока нет. При опасности звони 112.")
            compose.onNodeWithContentDescription("Повторить отправку SOS").assertExists()
        } finally {
            standIn.server.start()
        }
        // The failed SOS leaves its key pending. Sending that key directly first means the retry
        // repeats an SOS the server already has, and the inbox still holds one incident, so the
        // same key does not create a second.
        val key = store().loadSos().pendingKey!!
        runBlocking { repo(child.token).sendSos(key) }
        compose.onNodeWithContentDescription("Повторить отправку SOS").performClick()
        compose.onNodeWithText("Да, нужна помощь").performClick()
        compose.waitFor("Сервер получил SOS. Ждём подтверждения родителя.")
        assertEquals(1, runBlocking { repo(parent).inbox() }.size)
        // After a confirmed send the pending key is cleared.
        assertEquals(null, store().loadSos().pendingKey)
    }

    @Test
    fun sharingStartsAfterConsentUploadsAndStops() {
        // Both permissions are granted up front so no permission dialog interrupts the flow.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        open(consent = null)
        compose.onNodeWithText("Экстренное местоположение").assertExists()
        compose.onNodeWithText("Понятно").performClick()
        compose.waitForIdle()
        // Accepting the consent records a start request for TrackingService; the test builds the
        // service from that intent.
        val started = shadowOf(application).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(TrackingService::class.java, started).create()
        val locations = service.get().getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        service.startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        shadowOf(locations).simulateLocation(fix(55.75, 37.61))
        until { TrackingService.sharing.value == Sharing.SENT }
        assertEquals(55.75, runBlocking { repo(parent).children() }.single().point!!.latitude, 0.0)
        compose.waitFor("Моя последняя точка")
        // The stop action's saved intent is delivered as a second start command, as a tap on it
        // would; the service must then have stopped itself.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Остановить" }
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        stopped(service)
        assertEquals(Sharing.OFF, TrackingService.sharing.value)
        // Stopping from the notification also sets the stored consent back to PAUSED.
        assertEquals(ChildLocationChoice.PAUSED, ChildLocationConsentStore(application).read(store().load()!!))
    }

    @Test
    fun revokedPhoneStopsSharing() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        open(consent = ChildLocationChoice.ALLOWED)
        val service = Robolectric.buildService(TrackingService::class.java).create()
        val locations = service.get().getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        service.startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // After the child is revoked on the server, the next fix is expected to make the service
        // stop itself with status REVOKED.
        runBlocking { repo(parent).revoke(child.member.id) }
        shadowOf(locations).simulateLocation(fix(55.75, 37.61))
        until { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        assertEquals(Sharing.REVOKED, TrackingService.sharing.value)
    }

    @Test
    fun uploadsAreRejectedOrRetried() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        open(consent = ChildLocationChoice.ALLOWED)
        val service = Robolectric.buildService(TrackingService::class.java).create()
        val locations = service.get().getSystemService(LocationManager::class.java)
        // Only the network provider is on here, so each fix is sent as a network fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        service.startCommand(0, 1)
        fun send(fix: Location, expected: Sharing) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
            // The copy is relabelled as a network fix and given a fresh elapsed-realtime stamp,
            // keeping the rest of the fix.
            shadowOf(locations).simulateLocation(Location(fix).apply { provider = LocationManager.NETWORK_PROVIDER; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            until({ TrackingService.sharing.value }) { TrackingService.sharing.value == expected }
        }
        send(fix(55.75, 37.61), Sharing.SENT)
        // The same position with a time 60 s in the past is expected to be REJECTED.
        send(fix(55.75, 37.61).apply { time -= 60_000 }, Sharing.REJECTED)
        standIn.server.stop()
        try {
            // With the server down the upload ends in RETRY; after the restart the service is
            // expected to reach SENT again on its own.
            send(fix(55.76, 37.62), Sharing.RETRY)
        } finally {
            standIn.server.start()
        }
        until({ TrackingService.sharing.value }) { TrackingService.sharing.value == Sharing.SENT }
        service.destroy()
    }

    @Test
    fun callOpensTheDialerOrSaysHow() {
        open()
        compose.onNodeWithText("Позвонить родителю").performClick()
        scenario.onActivity {
            // The first tap starts ACTION_DIAL for tel:112.
            val dial = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:112", dial.dataString)
        }
        // checkActivities(true) makes startActivity fail when no activity handles the intent, so
        // the second tap falls back to the spoken hint.
        shadowOf(application).checkActivities(true)
        compose.onNodeWithText("Позвонить родителю").performClick()
        compose.waitFor("Открой телефон и набери 112.")
    }

    @Test
    fun disconnectLeavesTheFamily() {
        open()
        compose.onNodeWithText("Отключить этот телефон").performClick()
        compose.waitFor("Прекратить передачу?")
        // The confirmation repeats the button's text; onLast picks the confirming button.
        compose.onAllNodesWithText("Отключить этот телефон").onLast().performClick()
        compose.waitFor("Телефон ещё не подключён к семье.")
        assertTrue(runBlocking { repo(parent).children() }.isEmpty())
    }

    /**
     * A GPS fix at the given point with 10 m accuracy, stamped with both the wall clock and
     * elapsed realtime.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 10f
        time = Instant.now().toEpochMilli()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Asserts that the service stopped itself before destroying it, as Android would after
     * stopSelf.
     */
    private fun stopped(service: ServiceController<TrackingService>) {
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    companion object {
        @get:ClassRule @JvmStatic
        val standIn = StandIn()
    }
}
