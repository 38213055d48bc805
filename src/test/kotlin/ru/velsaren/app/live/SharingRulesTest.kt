/*
 * Unit tests of plain rules behind sharing a child's location and the parent's SOS watch. They
 * cover how the GPS interval follows observed fixes, which permission step the child flow takes
 * next, and which SOS pushes are accepted. They also cover how the parent's background work
 * classifies failures, picks its retry delay and builds its wait path. Each case calls a function
 * directly with fixed inputs.
 */
package ru.velsaren.app.live

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.velsaren.app.ChildLocationChoice
import ru.velsaren.app.ChildLocationStep
import ru.velsaren.app.ChildPermissionAccess
import ru.velsaren.app.nextChildLocationStep
import ru.velsaren.app.push.SosPush
import ru.velsaren.app.push.isFreshSos

class SharingRulesTest {
    /**
     * Builds a fix at longitude 37.61 whose time is millis. The other parameters default to
     * latitude 55.75, accuracy 10 and no speed.
     */
    private fun fix(millis: Long, latitude: Double = 55.75, accuracy: Float = 10f, speed: Float? = null) =
        TrackingFix(latitude, 37.61, accuracy, millis, speed)

    @Test
    fun cadenceSlowsDownOnlyAfterConfirmedStillness() {
        // Two identical fixes 100 s apart count as still, so at 200 s the interval is 120 000, and
        // at 260 s it is back to 45 000. Fixes only 60 s apart, a fix with speed 2, or a latitude
        // moved by 0.01 all keep 45 000.
        val still = TrackingCadence().observe(fix(0)).observe(fix(100_000))
        assertEquals(120_000, still.gpsIntervalMillis(200_000))
        assertEquals(45_000, still.gpsIntervalMillis(260_000))
        assertEquals(45_000, TrackingCadence().observe(fix(0)).observe(fix(60_000)).gpsIntervalMillis(70_000))
        assertEquals(45_000, TrackingCadence().observe(fix(0)).observe(fix(100_000, speed = 2f)).gpsIntervalMillis(110_000))
        assertEquals(45_000, TrackingCadence().observe(fix(0)).observe(fix(100_000, latitude = 55.76)).gpsIntervalMillis(110_000))
        // A fix at 90 s, older than the last one at 100 s, or a fix with accuracy 51 must leave
        // the cadence equal to still.
        assertEquals(still, still.observe(fix(90_000)))
        assertEquals(still, still.observe(fix(150_000, accuracy = 51f)))
    }

    @Test
    fun childStepsSettleNotificationsBeforeLocation() {
        val granted = ChildPermissionAccess.GRANTED
        val ask = ChildPermissionAccess.REQUESTABLE
        val settings = ChildPermissionAccess.SETTINGS
        val allowed = ChildLocationChoice.ALLOWED
        assertEquals(ChildLocationStep.NONE, nextChildLocationStep(allowed, true, ask, ask))
        assertEquals(ChildLocationStep.NONE, nextChildLocationStep(ChildLocationChoice.PAUSED, false, ask, ask))
        assertEquals(ChildLocationStep.EXPLAIN, nextChildLocationStep(ChildLocationChoice.UNDECIDED, false, granted, granted))
        assertEquals(ChildLocationStep.REQUEST_NOTIFICATIONS, nextChildLocationStep(allowed, false, ask, settings))
        assertEquals(ChildLocationStep.OPEN_NOTIFICATION_SETTINGS, nextChildLocationStep(allowed, false, settings, ask))
        assertEquals(ChildLocationStep.REQUEST_LOCATION, nextChildLocationStep(allowed, false, granted, ask))
        assertEquals(ChildLocationStep.OPEN_LOCATION_SETTINGS, nextChildLocationStep(allowed, false, granted, settings))
        assertEquals(ChildLocationStep.START, nextChildLocationStep(allowed, false, granted, granted))
    }

    @Test
    fun sosPushesMustBeWellFormedAndFresh() {
        val now = Instant.parse("2026-05-05T10:00:00Z")
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        fun parse(vararg data: Pair<String, String>) = SosPush.parse(mapOf(*data), now)
        // 13:00 at +03:00 is the same instant as the fixed now, so this push parses. An uppercase
        // incident id, an unreadable or missing sent_at, or a type other than sos each give null.
        assertEquals(SosPush(id), parse("type" to "sos", "incident_id" to id, "sent_at" to "2026-05-05T13:00:00+03:00"))
        assertNull(parse("type" to "sos", "incident_id" to id.uppercase(), "sent_at" to "2026-05-05T10:00:00Z"))
        assertNull(parse("type" to "sos", "incident_id" to id, "sent_at" to "yesterday"))
        assertNull(parse("type" to "sos", "incident_id" to id))
        assertNull(parse("type" to "zone", "incident_id" to id, "sent_at" to "2026-05-05T10:00:00Z"))
        // Both bounds are inclusive: 300 s in the past and 60 s in the future are fresh, and one
        // second more is not.
        assertEquals(true, isFreshSos(now.minusSeconds(300), now))
        assertEquals(false, isFreshSos(now.minusSeconds(301), now))
        assertEquals(true, isFreshSos(now.plusSeconds(60), now))
        assertEquals(false, isFreshSos(now.plusSeconds(61), now))
    }

    @Test
    fun backgroundFailuresRetriesAndWaitPaths() {
        // 401 and 403 mean lost access and 410 means unavailable, while 503 or no status keep
        // retrying.
        assertEquals(ParentBackgroundStatus.ACCESS_LOST, parentBackgroundFailure(401))
        assertEquals(ParentBackgroundStatus.ACCESS_LOST, parentBackgroundFailure(403))
        assertEquals(ParentBackgroundStatus.UNAVAILABLE, parentBackgroundFailure(410))
        assertEquals(ParentBackgroundStatus.RETRYING, parentBackgroundFailure(503))
        assertEquals(ParentBackgroundStatus.RETRYING, parentBackgroundFailure(null))
        // The asserted delays: 0 with no status gives 5 000, 10 000 with 500 gives 20 000, and 60
        // 000 with no status stays 60 000. 0 with 429 or with 409 gives 15 000.
        assertEquals(5_000, parentBackgroundRetryMillis(0, null))
        assertEquals(20_000, parentBackgroundRetryMillis(10_000, 500))
        assertEquals(60_000, parentBackgroundRetryMillis(60_000, null))
        assertEquals(15_000, parentBackgroundRetryMillis(0, 429))
        assertEquals(15_000, parentBackgroundRetryMillis(0, 409))
        // A 64-character lowercase cursor is appended as a query parameter. 64 uppercase letters
        // or only 63 characters must throw.
        val cursor = "a".repeat(64)
        assertEquals("/v1/sos/wait", parentSosWaitPath(null))
        assertEquals("/v1/sos/wait?cursor=$cursor", parentSosWaitPath(cursor))
        assertThrows(IllegalArgumentException::class.java) { parentSosWaitPath("A".repeat(64)) }
        assertThrows(IllegalArgumentException::class.java) { parentSosWaitPath("a".repeat(63)) }
    }
}
