/*
 * Checks the parent's add-place form through Screen, which reads and drives the semantics tree
 * instead of a Compose test rule. The test seeds one place and a child point inside it, opens the
 * places tab and waits for both, then fills the form with one value set after another. For each
 * set it reads whether the save button is enabled, and at the end it saves and checks the server's
 * zone list.
 */
package ru.velsaren.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.velsaren.app.start.Screen

/** Driven through semantics: Compose's test rule never idles with text fields in a dialog here. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    @Test
    fun newPlaceIsSavedWithinItsLimits() {
        val parent = standIn.parent()
        val artem = standIn.child(parent, "Артём")
        runBlocking {
            repo(parent).createZone("Школа", 55.75, 37.61, 300)
            repo(artem.token).upload(point(55.7501, 37.6101))
        }
        signIn(parent)
        parentPhone()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = Screen { controller.get() }
        screen.until { screen.tap("Места") }
        // Waits until the child's arrival event and the seeded place with its 300 m radius are
        // both listed.
        screen.until { "Артём: пришёл(а) в «Школа»" in screen.texts() && "Школа Радиус 300 м" in screen.texts() }
        screen.tap("Добавить безопасное место")
        // Fills all four fields, waits until the fields echo the typed values, then returns what
        // screen.enabled reports for the save button.
        fun save(name: String, latitude: String, longitude: String, radius: String): Boolean? {
            screen.until {
                screen.type("Название", name) && screen.type("Широта", latitude) &&
                    screen.type("Долгота", longitude) && screen.type("Радиус, м", radius)
            }
            // The echo check makes sure the save button is read only after the form has taken in
            // every value.
            screen.until {
                screen.texts().containsAll(
                    listOf("[Название: $name]", "[Широта: $latitude]", "[Долгота: $longitude]", "[Радиус, м: $radius]"),
                )
            }
            return screen.enabled("Сохранить")
        }
        // Longitude 180.5 is out of range, while the comma in latitude 55,73 is accepted.
        assertEquals(false, save("Секция", "55,73", "180.5", "200"))
        assertEquals(true, save("Секция", "55,73", "37,58", "200"))
        // Radius 99 and 5001 are refused while 200 and 5000 pass, and 200.5 is refused too, so
        // only whole metres from 100 to 5000 are shown to be accepted.
        assertEquals(false, save("Секция", "55,73", "37,58", "99"))
        assertEquals(false, save("Секция", "55,73", "37,58", "5001"))
        assertEquals(false, save("Секция", "55,73", "37,58", "200.5"))
        // An 81-character name is refused, and so is latitude 90.1, while -90 and a name with
        // surrounding spaces are accepted.
        assertEquals(false, save("x".repeat(81), "55,73", "37,58", "5000"))
        assertEquals(false, save("Секция", "90.1", "37,58", "5000"))
        assertEquals(true, save(" Секция ", "-90", "37,58", "5000"))
        screen.tap("Сохранить")
        screen.until { "Место «Секция» сохранено." in screen.texts() }
        // The new place is listed after the seeded one, with its name stored without the
        // surrounding spaces.
        assertEquals(listOf("Школа", "Секция"), runBlocking { repo(parent).zones() }.map { it.name })
        assertEquals(-90.0, runBlocking { repo(parent).zones() }.last().latitude, 0.0)
        // The activity is taken down through its lifecycle by hand, since no rule owns it.
        controller.pause().stop().destroy()
    }

    companion object {
        @get:ClassRule @JvmStatic
        val standIn = StandIn()
    }
}
