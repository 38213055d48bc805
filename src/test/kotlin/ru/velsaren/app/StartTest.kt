/*
 * Checks a fresh install with no stored session: the main screen shows the not-connected message,
 * and its setup button starts LiveActivity.
 */
package ru.velsaren.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velsaren.app.live.LiveActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 clears static state from earlier tests before the order-1 rule launches
     * MainActivity, as if in a new process.
     */
    @get:Rule(order = 0)
    val freshProcess = object : ExternalResource() {
        override fun before() = forgetEarlierApplications()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsTheWayToSetup() {
        compose.onNodeWithText("Телефон ещё не подключён к семье.").assertExists()
        compose.onNodeWithText("Подключить телефон").performClick()
        // Robolectric records the intent started by the click; its component must name
        // LiveActivity.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(LiveActivity::class.java.name, started.component?.className)
    }
}
