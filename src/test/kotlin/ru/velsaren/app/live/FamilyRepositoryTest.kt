/*
 * Exercises FamilyRepository over HTTP against the class-wide StandIn server, one scenario per
 * test: pairing, positions with places and history, SOS, and check-in with push and access
 * removal. Tests move the server clock through standIn.now to reach expiry and staleness and reset
 * it to null for real time afterwards. Refused calls are checked by their HTTP status through
 * status().
 */
package ru.velsaren.app.live

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velsaren.app.StandIn
import ru.velsaren.app.point
import ru.velsaren.app.repo

@RunWith(RobolectricTestRunner::class)
class FamilyRepositoryTest {
    /**
     * Returns null when the block succeeds and the ApiError status when it fails; any other
     * exception still fails the test.
     */
    private fun status(block: suspend () -> Unit): Int? = try {
        runBlocking { block() }
        null
    } catch (error: ApiError) {
        error.status
    }

    @Test
    fun invitationCodesJoinOnceWithinTenMinutes() = runBlocking {
        val parent = repo(standIn.parent("Петровы", "Папа"))
        val code = parent.pair("Артём")
        assertTrue(code.matches(Regex("\\d{6}")))
        // Preview works with an empty token and join with none, so a new phone can use a code
        // before it has a session.
        assertEquals(PairingPreview("Петровы", "Артём", listOf("Папа")), repo("").preview(code))
        val joined = repo(null).join(code)
        assertEquals(Member(joined.member.id, "child", "Артём", "Петровы", listOf("Папа")), repo(joined.token).me())
        // A used code is refused with 400 the second time.
        assertEquals(400, status { repo(null).join(code) })
        val late = parent.pair("Маша")
        // 601 seconds after pairing, the code is refused, so codes last at most ten minutes.
        standIn.now = Instant.now().plusSeconds(601)
        assertEquals(400, status { repo(null).preview(late) })
        standIn.now = null
        // A blank name is refused with 422 and a child pairing with 403.
        assertEquals(422, status { parent.pair(" ") })
        assertEquals(403, status { repo(joined.token).pair("Ещё") })
    }

    @Test
    fun positionsZonesAndHistory() = runBlocking {
        val parentToken = standIn.parent()
        val parent = repo(parentToken)
        val child = standIn.child(parentToken, "Артём")
        parent.createZone("Школа", 55.75, 37.61, 300)
        assertEquals(listOf(Zone(parent.zones().single().id, "Школа", 55.75, 37.61, 300)), parent.zones())
        // Radius 99 is refused with 422 on the server too.
        assertEquals(422, status { parent.createZone("Дом", 55.7, 37.6, 99) })
        val kid = repo(child.token)
        // A point 30 seconds old goes first, then a current one, so the current one becomes the
        // latest.
        kid.upload(point(55.70, 37.50, Instant.now().minusSeconds(30)))
        kid.upload(point(55.7501, 37.6101))
        // A point older than the latest one is refused with 409, and battery 101 with 422.
        assertEquals(409, status { kid.upload(point(55.75, 37.61, Instant.now().minusSeconds(60))) })
        assertEquals(422, status { kid.upload(point(55.75, 37.61, battery = 101)) })
        val seen = parent.children().single()
        assertEquals(55.7501, seen.point!!.latitude, 0.0)
        assertEquals(80, seen.point!!.battery)
        assertFalse(seen.stale)
        // History lists the newest point first.
        assertEquals(listOf(55.7501, 55.70), parent.history(seen.id).map { it.latitude })
        // The current point lies inside the seeded place and the earlier one outside, so the
        // newest event is an entry; moving back out gives an exit.
        assertEquals("zone_enter", parent.events().first().kind)
        kid.upload(point(55.70, 37.50))
        assertEquals("zone_exit", parent.events().first().kind)
        // 301 seconds after the last point the child counts as stale.
        standIn.now = Instant.now().plusSeconds(301)
        assertTrue(parent.children().single().stale)
        standIn.now = null
        parent.eraseHistory()
        assertEquals(emptyList<FamilyEvent>(), parent.events())
        assertEquals(emptyList<GeoPoint>(), parent.history(seen.id))
    }

    @Test
    fun sosIsCoalescedWaitedForAndAcknowledged() = runBlocking {
        val parentToken = standIn.parent()
        val parent = repo(parentToken)
        val kid = repo(standIn.child(parentToken, "Артём").token)
        // With no cursor the wait returns no alerts but a cursor; waiting from it with nothing new
        // still returns no alerts once the server's wait ends.
        val first = parent.waitForSos(null)
        assertEquals(emptyList<SosAlert>(), first.alerts)
        assertEquals(emptyList<SosAlert>(), parent.waitForSos(first.cursor).alerts)
        val sent = kid.sendSos("key-1")
        assertFalse(sent.coalesced)
        // Sending again with the same key returns the same receipt, marked coalesced.
        assertEquals(SosSubmission(sent.receipt, true), kid.sendSos("key-1"))
        val alert = parent.inbox().single()
        assertEquals(sent.receipt.incidentId, alert.incidentId)
        assertEquals(listOf(alert), parent.waitForSos(first.cursor).alerts)
        // A parent cannot send SOS and gets 403.
        assertEquals(403, status { parent.sendSos("key-2") })
        assertEquals(SosStatus(alert.incidentId, true), parent.acknowledgeSos(alert.incidentId))
        assertTrue(kid.sosStatus(alert.incidentId).viewed)
        // An acknowledged alert leaves the inbox, while its event stays in the event list.
        assertEquals(emptyList<SosAlert>(), parent.inbox())
        assertEquals("sos", parent.events().first().kind)
    }

    @Test
    fun checkInPushRevokeAndDisconnect() = runBlocking {
        val parentToken = standIn.parent()
        val parent = repo(parentToken)
        val first = standIn.child(parentToken, "Артём")
        val second = standIn.child(parentToken, "Маша")
        repo(first.token).checkIn()
        assertEquals("check_in", parent.events().first().kind)
        parent.registerPush("push-token")
        // Only the parent may register a push token; a child gets 403.
        assertEquals(403, status { repo(first.token).registerPush("push-token") })
        parent.revoke(first.member.id)
        // After revoking, the child's token gets 401 and only the other child is listed.
        assertEquals(401, status { repo(first.token).me() })
        assertEquals(listOf("Маша"), parent.children().map { it.name })
        // A child disconnecting itself also makes its token answer 401 and leaves no children
        // listed.
        repo(second.token).disconnect()
        assertEquals(401, status { repo(second.token).checkIn() })
        assertEquals(emptyList<Child>(), parent.children())
        assertEquals(401, status { repo("wrong-token").me() })
    }

    companion object {
        @get:ClassRule @JvmStatic
        val standIn = StandIn()
    }
}
