/*
 * Drives the LiveActivity setup screen under Robolectric against a StandIn server that each
 * class's tests share through a class rule. A parent connects by pasting a device token, and a
 * child joins with an invitation code after confirming a family preview. Wrong, child-role or
 * already-used inputs must leave the matching message on screen and nothing stored. InviteTest, in
 * the same file, launches the activity after signIn to check the code a parent creates. It then
 * mounts SetupColumnContent alone with its own state holders to read the preview it fills.
 */
package ru.velsaren.app.live

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velsaren.app.ORIGIN
import ru.velsaren.app.StandIn
import ru.velsaren.app.repo
import ru.velsaren.app.signIn
import ru.velsaren.app.store
import ru.velsaren.app.waitFor

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val tokens = mutableListOf<String>()
    private val parentToken get() = tokens.firstOrNull() ?: standIn.parent().also { tokens += it }

    @get:Rule
    val compose = createAndroidComposeRule<LiveActivity>()

    /**
     * Targets the editable node that also carries the given caption text, then replaces its whole
     * content.
     */
    private fun AndroidComposeTestRule<ActivityScenarioRule<LiveActivity>, LiveActivity>.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun parentSignsInWithItsToken() {
        // A four-character token must keep Подключить disabled.
        compose.type("Токен устройства", "abcd")
        compose.onNodeWithText("Подключить").assertIsNotEnabled()
        compose.type("Токен устройства", "  $parentToken  ".trim())
        compose.onNodeWithText("Подключить").performClick()
        // Success is judged by the activity finishing within ten seconds, then by the stored
        // member having the parent role.
        compose.waitUntil(10_000) { compose.activity.isFinishing }
        assertEquals("parent", store().load()?.member?.role)
    }

    @Test
    fun wrongOrChildTokensAreRefused() {
        // An unknown token must give the access-lost message. A token that standIn.child issues
        // for this parent must give the wrong-role message. After both attempts, nothing is
        // stored.
        compose.type("Токен устройства", "not-a-token")
        compose.onNodeWithText("Подключить").performClick()
        compose.waitFor("Подключение больше не действует. Проверьте доступ.")
        compose.type("Токен устройства", standIn.child(parentToken, "Артём").token)
        compose.onNodeWithText("Подключить").performClick()
        compose.waitFor("Токен принадлежит другой роли устройства.")
        assertNull(store().load())
    }

    @Test
    fun childJoinsWithAnInvitationCode() {
        // The code is created through the repository with the parent's token before the UI is
        // touched.
        val code = runBlocking { repo(parentToken).pair("Артём") }
        compose.onNodeWithText("Код приглашения").performClick()
        // An input containing letters must keep Проверить код disabled.
        compose.type("Код приглашения", "12ab34")
        compose.onNodeWithText("Проверить код").assertIsNotEnabled()
        compose.type("Код приглашения", code)
        compose.type("Как вас увидят в семье", "Артём")
        compose.onNodeWithText("Проверить код").performClick()
        // The first check shows the family name and the inviting member's name. Отмена must close
        // it without joining, so the check is pressed again to reach Принять и продолжить.
        compose.waitFor("Подключиться к семье «Ивановы»?")
        compose.onNodeWithText("Мама", substring = true).assertExists()
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Проверить код").performClick()
        compose.waitFor("Принять и продолжить")
        compose.onNodeWithText("Принять и продолжить").performClick()
        compose.waitUntil(10_000) { compose.activity.isFinishing }
        // Joining stores the name typed in the field together with the child role.
        assertEquals("Артём", store().load()?.member?.name)
        assertEquals("child", store().load()?.member?.role)
    }

    @Test
    fun usedCodeShowsTheAppMessage() {
        val code = runBlocking { repo(parentToken).pair("Артём") }
        standIn.child(parentToken, "Маша")
        // The code is already consumed through a repository with no token before the UI tries it,
        // so the screen must show the refusal message.
        runBlocking { repo(null).join(code) }
        compose.onNodeWithText("Код приглашения").performClick()
        compose.type("Код приглашения", code)
        compose.type("Как вас увидят в семье", "Артём")
        compose.onNodeWithText("Проверить код").performClick()
        compose.waitFor("Запрос не принят. Проверьте код или создайте новый.")
    }

    companion object {
        @get:ClassRule @JvmStatic
        val standIn = StandIn()
    }
}

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun parentCreatesASixDigitCode() {
        // signIn stores a parent session before launch. The test passes once any node's text is
        // exactly six digits, within ten seconds.
        signIn(standIn.parent())
        ActivityScenario.launch(LiveActivity::class.java)
        compose.onNode(hasSetTextAction()).performTextReplacement("Артём")
        compose.onNodeWithText("Создать код").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(SemanticsMatcher("a code") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) }
            }).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun setupColumnContentPreviewsAChildCode() {
        // A separate parent, family Петровы and name Папа, creates the code here. The preview must
        // hold exactly that family, the invited name and that parent.
        val code = runBlocking { repo(standIn.parent("Петровы", "Папа")).pair("Маша") }
        val disclosed = mutableStateOf<PairingPreview?>(null)
        val busy = mutableStateOf(false)
        val parentMode = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        // setContent replaces the activity's UI with SetupColumnContent bound to the test's state
        // holders. The code is pre-filled through the last holder, so pressing Проверить код alone
        // starts the check.
        ActivityScenario.launch(LiveActivity::class.java).onActivity { activity ->
            activity.setContent {
                Column {
                    SetupColumnContent(
                        rememberCoroutineScope(), store(), {}, mutableStateOf(ORIGIN), busy,
                        disclosed, parentMode, mutableStateOf(""), message, mutableStateOf(code),
                    )
                }
            }
        }
        compose.onNodeWithText("Проверить код").performClick()
        compose.waitUntil(10_000) { disclosed.value != null }
        assertEquals(PairingPreview("Петровы", "Маша", listOf("Папа")), disclosed.value)
        // Checking a code only fills the preview and must not store a session.
        assertTrue(store().load() == null)
    }

    companion object {
        @get:ClassRule @JvmStatic
        val standIn = StandIn()
    }
}
