package ru.velsaren.app.live

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val member = Member(1, "parent", "Мама", "Ивановы", listOf("Мама"))

    @Test
    fun keepsTheDefaultOriginSession() {
        store.save(Session(store.defaultOrigin, "token-1", member))
        assertEquals(member, store.load()?.member)
    }
}
