package ru.velsaren.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.Modifier
import androidx.test.core.app.ApplicationProvider
import familyserver.FamilyServer
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.velsaren.app.start.Screen
import ru.velsaren.app.live.Api
import ru.velsaren.app.live.FamilyRepository
import ru.velsaren.app.live.GeoPoint
import ru.velsaren.app.live.JoinedChild
import ru.velsaren.app.live.ParentAlerts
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

/** A parent's phone that has already answered the app's first prompts and allows notifications. */
fun parentPhone() {
    val application = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    application.getSharedPreferences("velsaren_permission_requests", Context.MODE_PRIVATE).edit()
        .putBoolean("parent_prompt_shown", true).putBoolean("parent_background_offered", true).commit()
    forgetEarlierApplications()
}

/** Runs the main looper, frames and network until [done], or fails with [what]. */
fun until(what: () -> Any = { "" }, done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    throw AssertionError("not reached: ${what()}")
}

fun Screen.until(done: () -> Boolean) = until({ "the screen shows ${texts()}" }, done)

/**
 * Robolectric makes a new Application for every test but keeps static state: androidx's
 * AndroidViewModelFactory holds the first Application and ParentAlerts its test cooldown, so both
 * start afresh as in a new process.
 */
fun forgetEarlierApplications() {
    val factory = ViewModelProvider.AndroidViewModelFactory::class.java
    factory.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == factory }.forEach {
        it.isAccessible = true
        it.set(null, null)
    }
    ParentAlerts::class.java.getDeclaredField("nextTestAt").apply { isAccessible = true }.setLong(null, 0L)
}

/** Waits until a node with [text] is shown (or gone), printing the screen when it never is. */
fun ComposeTestRule.waitFor(text: String, present: Boolean = true, substring: Boolean = true) = try {
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() == present }
} catch (e: Throwable) {
    dump(this)
    throw e
}

fun dump(compose: androidx.compose.ui.test.junit4.ComposeTestRule) {
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode, depth: Int) {
        val t = node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString { it.text }
        val d = node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.joinToString()
        if (t != null || d != null) println("DUMP " + "  ".repeat(depth) + (t ?: "") + (d?.let { " ($it)" } ?: ""))
        node.children.forEach { walk(it, depth + 1) }
    }
    compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
}
