/*
 * Checks how SessionStore and the serverOrigin check handle their input, under Robolectric with
 * the real application context. It covers which server origins are accepted and how they are
 * trimmed, and that a stored session loads only for the store's default origin. It also checks
 * that an unreadable stored record is wiped, and that the saved SOS state survives a re-save with
 * the same token but resets when the token changes.
 */
package ru.velsaren.app.live

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = SessionStore(context)
    private val member = Member(1, "parent", "Мама", "Ивановы", listOf("Мама"))

    @Test
    fun serverOriginAcceptsOnlyABareHttpsOrigin() {
        // Surrounding blanks and a trailing slash are stripped, and an explicit port is kept.
        assertEquals("https://api.service.example", serverOrigin(" https://api.service.example/ ", false))
        assertEquals("https://api.service.example:8443", serverOrigin("https://api.service.example:8443", false))
        assertEquals("http://localhost:8080", serverOrigin("http://localhost:8080", true))
        // Each listed input must throw. Plain http is refused when the second argument is false,
        // even for localhost, and a true second argument lets http through only for localhost, as
        // the last assertion shows.
        for (refused in listOf(
            "http://api.service.example", "http://localhost:8080", "https://api.service.example/v1",
            "https://user@api.service.example", "https://api.service.example?x=1", "https://api.service.example#x",
            "ftp://api.service.example", "api.service.example", "",
        )) {
            // The refused input is passed as the assertion message, so a failing case names the
            // input that got through.
            assertThrows(refused, IllegalArgumentException::class.java) { serverOrigin(refused, false) }
        }
        assertThrows(IllegalArgumentException::class.java) { serverOrigin("http://api.service.example", true) }
    }

    @Test
    fun keepsOnlyTheDefaultOriginAndClearsABadRecord() {
        store.save(Session(store.defaultOrigin, "token-1", member))
        assertEquals(member, store.load()?.member)
        // A session saved under any origin other than defaultOrigin must not come back from load.
        store.save(Session("https://other.service.example", "token-1", member))
        assertNull(store.load())
        store.save(Session(store.defaultOrigin, "token-1", member))
        // The stored value is overwritten with Base64 text that the store never wrote. load must
        // then return null and also remove the key from the preferences file.
        context.getSharedPreferences("velsaren_session", Context.MODE_PRIVATE).edit()
            .putString("session", "bm90IGVuY3J5cHRlZA==").commit()
        assertNull(store.load())
        assertNull(context.getSharedPreferences("velsaren_session", Context.MODE_PRIVATE).getString("session", null))
    }

    @Test
    fun anotherTokenDropsTheSosState() {
        val sos = SessionStore.SavedSos("key-1", SosStatus("incident", false))
        store.save(Session(store.defaultOrigin, "token-1", member))
        store.saveSos(sos)
        // Changing only the member's name keeps the SOS state. A different token resets it to a
        // default SavedSos.
        store.save(Session(store.defaultOrigin, "token-1", member.copy(name = "Мама Оля")))
        assertEquals(sos, store.loadSos())
        store.save(Session(store.defaultOrigin, "token-2", member))
        assertEquals(SessionStore.SavedSos(), store.loadSos())
    }
}
