package ru.velsaren.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsTheWayToSetup() {
        compose.onNodeWithText("Телефон ещё не подключён к семье.").assertExists()
        compose.onNodeWithText("Подключить телефон").assertExists()
    }
}
