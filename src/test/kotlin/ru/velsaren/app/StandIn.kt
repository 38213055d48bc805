package ru.velsaren.app

import androidx.test.core.app.ApplicationProvider
import familyserver.FamilyServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import ru.velsaren.app.live.Api
import ru.velsaren.app.live.FamilyRepository
import ru.velsaren.app.live.GeoPoint
import ru.velsaren.app.live.JoinedChild
import ru.velsaren.app.live.Member
import ru.velsaren.app.live.Session
import ru.velsaren.app.live.SessionStore

const val ORIGIN = "https://api.service.example"

/** The family server stand-in for one test class, with a clock that tests may move. */
class StandIn(waitMillis: Long = 1_000) : ExternalResource() {
    var now: Instant? = null
    val server = FamilyServer({ now ?: Instant.now() }, waitMillis)

    override fun before() {
        server.start()
    }

    override fun after() = server.stop()

    fun parent(family: String = "Ивановы", name: String = "Мама"): String = server.createFamily(family, name).single()

    fun child(parentToken: String, name: String): JoinedChild = runBlocking {
        FamilyRepository(Api(ORIGIN)).join(repo(parentToken).pair(name))
    }
}

fun repo(token: String?) = FamilyRepository(Api(ORIGIN, token))

fun store() = SessionStore(ApplicationProvider.getApplicationContext())

/** Saves the session this phone would have after signing in with [token]. */
fun signIn(token: String): Member = runBlocking { repo(token).me() }.also { store().save(Session(ORIGIN, token, it)) }

fun point(latitude: Double, longitude: Double, time: Instant = Instant.now(), battery: Int? = 80) =
    GeoPoint(latitude, longitude, 12.0, battery, time)
