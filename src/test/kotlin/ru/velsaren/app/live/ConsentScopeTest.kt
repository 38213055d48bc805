/*
 * Checks that stored consents are tied to one session. A child's location choice read back under a
 * different token stays undecided, and writing it for a parent session returns false and stores
 * nothing. Background consent for a parent holds only for the same token and member, and disabling
 * it for another session leaves it on.
 */
package ru.velsaren.app.live

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velsaren.app.ChildLocationChoice
import ru.velsaren.app.ChildLocationConsentStore

@RunWith(RobolectricTestRunner::class)
class ConsentScopeTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val origin = "https://api.service.example"
    private val child = Session(origin, "child-1", Member(1, "child", "Артём", "Ивановы", listOf("Мама")))
    private val parent = Session(origin, "parent-1", Member(2, "parent", "Мама", "Ивановы", listOf("Мама")))

    @Test
    fun childConsentHoldsOnlyForItsOwnChildSession() {
        val store = ChildLocationConsentStore(context)
        assertEquals(ChildLocationChoice.UNDECIDED, store.read(child))
        assertTrue(store.write(child, ChildLocationChoice.ALLOWED))
        assertEquals(ChildLocationChoice.ALLOWED, store.read(child))
        // Same member with a different token reads as undecided, so the token is part of the key.
        assertEquals(ChildLocationChoice.UNDECIDED, store.read(Session(origin, "child-2", child.member)))
        // Writing for a parent session is refused, and nothing is read back for it afterwards.
        assertFalse(store.write(parent, ChildLocationChoice.ALLOWED))
        assertEquals(ChildLocationChoice.UNDECIDED, store.read(parent))
    }

    @Test
    fun backgroundConsentHoldsOnlyForItsOwnParentSession() {
        val consent = ParentBackgroundConsent(context)
        val other = Session(origin, "parent-2", parent.member)
        assertTrue(consent.enable(parent))
        assertTrue(consent.enabled(parent))
        assertFalse(consent.enabled(other))
        // Same token but a child member is not enabled, so the member matters as well as the
        // token.
        assertFalse(consent.enabled(Session(origin, "parent-1", child.member)))
        // Disabling for another session must not switch off this parent's consent.
        consent.disable(other)
        assertTrue(consent.enabled(parent))
        consent.disable(parent)
        assertFalse(consent.enabled(parent))
    }
}
