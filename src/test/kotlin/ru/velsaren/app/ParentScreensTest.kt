/*
 * Drives the parent's MainActivity screens under Robolectric against the class-wide StandIn
 * server, finding Compose nodes by their visible text. Before each test, family() seeds a family
 * through FamilyRepository calls, stores a parent session and the answered phone prompts, and only
 * then launches the activity. Data changed on the server during a test reaches the screen only
 * after a new fetch, so tests press the refresh button or advance the main looper, then poll with
 * waitFor. Effects the screen cannot show, such as a revoked token or an acknowledged SOS, are
 * checked by calling the server directly.
 */
package ru.velsaren.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velsaren.app.live.ApiError
import ru.velsaren.app.live.JoinedChild
import ru.velsaren.app.live.LiveActivity

@RunWith(RobolectricTestRunner::class)
class ParentScreensTest {
    /**
     * An empty rule launches no activity of its own, so family() can seed the server and the
     * stored session before MainActivity starts and the rule attaches to it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var parent: String
    private lateinit var artem: JoinedChild
    private lateinit var masha: JoinedChild
    /**
     * Launched last in family() and closed after every test, so each test gets a fresh activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A family with two children with points, Маша's an old one, and two places. */
    @Before
    fun family() {
        // The order matters: server data comes first, then the saved session and prompt flags,
        // then the launch, so the first load already sees both children, both places and the
        // check-in.
        parent = standIn.parent()
        artem = standIn.child(parent, "Артём")
        masha = standIn.child(parent, "Маша")
        runBlocking {
            repo(parent).createZone("Дом", 55.70, 37.50, 200)
            repo(parent).createZone("Школа", 55.75, 37.61, 300)
            repo(artem.token).upload(point(55.7501, 37.6101))
            // This point is 900 seconds old and has no battery, which the map test expects to read
            // as 15 minutes old with no battery part.
            repo(masha.token).upload(point(55.70, 37.50, Instant.now().minusSeconds(900), battery = null))
            // The check-in creates the event that the history tab lists for the first child.
            repo(artem.token).checkIn()
        }
        signIn(parent)
        parentPhone()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Every test starts only after the first load has put the update label on screen.
        compose.waitFor("Обновлено")
    }

    @After
    fun close() = scenario.close()

    /**
     * onNode needs exactly one scrollable node on screen; it is scrolled until a node with this
     * text is reached.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * A label can match more than one node, so the first match is clicked.
     */
    private fun tab(name: String) = compose.onAllNodesWithText(name).onFirst().performClick()

    @Test
    fun mapTabShowsChildrenPlacesAndRefreshes() {
        compose.onNodeWithText("Рядом").assertExists()
        compose.onNodeWithText("Обзорная карта · Natural Earth").assertExists()
        // The first child's name must appear on exactly two nodes of the map tab.
        assertEquals(2, compose.onAllNodesWithText("Артём").fetchSemanticsNodes().size)
        compose.onNodeWithText("Точка только что · батарея 80%").assertExists()
        compose.onNodeWithText("Точка 15 мин назад").assertExists()
        compose.onNodeWithText("Нет свежих данных").assertExists()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("−").assertIsEnabled()
        compose.onAllNodesWithText("Маша").onFirst().performClick()
        // This upload happens after the screen loaded, so the new battery value can only appear
        // after the refresh below.
        runBlocking { repo(artem.token).upload(point(55.76, 37.62, battery = 55)) }
        // The refresh button is scrolled into view before it is clicked.
        compose.onNodeWithText("Обновить").performScrollTo().performClick()
        compose.waitFor("батарея 55%")
    }

    @Test
    fun sosAlertIsShownAndAcknowledged() {
        // The receipt's incident id is kept so that the child's side can read the status
        // afterwards.
        val incident = runBlocking { repo(artem.token).sendSos("key-1") }.receipt.incidentId
        compose.onNodeWithText("Обновить").performScrollTo().performClick()
        compose.waitFor("Артём просит о помощи")
        compose.onNodeWithText("Увидел(а)").performClick()
        // present = false waits for the alert to disappear after acknowledging it.
        compose.waitFor("Артём просит о помощи", present = false)
        // The acknowledgement made on screen must have reached the server, as seen from the
        // child's token.
        assertTrue(runBlocking { repo(artem.token).sosStatus(incident) }.viewed)
    }

    @Test
    fun historyShowsEventsAndAChildsPoints() {
        tab("История")
        compose.onNodeWithText("Артём: дошёл/дошла").assertExists()
        compose.onAllNodesWithText("Артём").onFirst().performClick()
        compose.waitFor("55.75010, 37.61010 · ±12 м · батарея 80%")
        // History is erased on the server, so selecting the second child must show the
        // empty-history message instead of the old point.
        runBlocking { repo(parent).eraseHistory() }
        compose.onAllNodesWithText("Маша").onFirst().performClick()
        compose.waitFor("За последнее время точек нет.")
    }

    @Test
    fun profileRevokesAChildAndErasesHistory() {
        tab("Профиль")
        compose.onNodeWithText("Семья «Ивановы»").assertExists()
        compose.onNodeWithText("RuStore Push не подключён.").assertExists()
        scrollTo("Рядом · 0.4.3-pilot")
        scrollTo("Проверить сирену")
        compose.onNodeWithText("Проверить сирену").performClick()
        compose.waitFor("Тестовое уведомление отправлено.")
        scrollTo("Отозвать доступ · Маша")
        compose.onNodeWithText("Отозвать доступ · Маша").performClick()
        compose.onNodeWithText("Отозвать").performClick()
        compose.waitFor("Отозвать доступ · Маша", present = false)
        // The revoked child's token must now fail with status 401; if me() succeeds,
        // exceptionOrNull is null and the cast fails the test.
        assertEquals(401, (runCatching { runBlocking { repo(masha.token).me() } }.exceptionOrNull() as ApiError).status)
        scrollTo("Удалить историю семьи")
        compose.onNodeWithText("Удалить историю семьи").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The erase is confirmed on the server: the family's event list must become empty within
        // 10 seconds of confirming the dialog.
        compose.waitUntil(10_000) { runBlocking { repo(parent).events() }.isEmpty() }
        scrollTo("Подключение и приглашения")
        compose.onNodeWithText("Подключение и приглашения").performClick()
        // The invitations entry must start LiveActivity, read from the intents Robolectric records
        // for this activity.
        scenario.onActivity {
            assertEquals(LiveActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun refreshesWhileVisibleAndFollowsTheStoredSession() {
        runBlocking { repo(artem.token).upload(point(55.76, 37.62, battery = 42)) }
        // No refresh is pressed; moving the main looper 16 seconds ahead must be enough for the
        // visible screen to fetch the new battery value by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        compose.waitFor("батарея 42%")
        // Clearing the stored session must return the screen to its not-connected message, so the
        // screen follows the store.
        store().clear()
        compose.waitFor("Телефон ещё не подключён к семье.")
    }

    companion object {
        @get:ClassRule @JvmStatic
        val standIn = StandIn()
    }
}
