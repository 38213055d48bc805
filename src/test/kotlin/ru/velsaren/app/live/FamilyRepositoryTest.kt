package ru.velsaren.app.live

import familyserver.FamilyServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyRepositoryTest {
    @Test
    fun parentTokenReadsItsMember() = runBlocking {
        val token = server.createFamily("Ивановы", "Мама").single()
        val me = FamilyRepository(Api("https://api.service.example", token)).me()
        assertEquals(Member(me.id, "parent", "Мама", "Ивановы", listOf("Мама")), me)
    }

    companion object {
        lateinit var server: FamilyServer

        @BeforeClass @JvmStatic
        fun start() {
            server = FamilyServer(waitMillis = 1_000).start()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
