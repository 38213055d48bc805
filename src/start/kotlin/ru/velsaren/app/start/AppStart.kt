package ru.velsaren.app.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import familyserver.FamilyServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import ru.velsaren.app.MainActivity

/**
 * The app's start on Robolectric: the family server stand-in, then MainActivity launched as Android
 * would, on a fresh install. Prints what the screen shows and writes it as a PNG after each step;
 * reads steps from standard input (README): `tap TEXT`, `type LABEL = TEXT`, `wait SECONDS`, `back`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var step = 0
    private val screen = Screen { stack.lastOrNull()?.get() }

    @Test
    fun start() {
        val server = FamilyServer().start()
        val family = System.getProperty("start.family", "Ивановы")
        val parent = System.getProperty("start.parent", "Мама")
        println("Family server stand-in: https://api.service.example")
        println("Parent token for $parent ($family): ${server.createFamily(family, parent).single()}")
        launch(Intent(application, MainActivity::class.java))
        show()
        for (line in generateSequence(::readLine)) {
            val (command, argument) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (command) {
                "tap" -> if (!screen.tap(argument)) println("No button «$argument»")
                "type" -> argument.split(" = ", limit = 2).let { (label, text) ->
                    if (!screen.type(label, text)) println("No field «$label»")
                }
                "wait" -> settle(argument.toLongOrNull() ?: 1)
                "back" -> (stack.lastOrNull()?.get() as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
                "" -> Unit
                else -> println("Steps: tap TEXT | type LABEL = TEXT | wait SECONDS | back")
            }
            show()
        }
        server.stop()
    }

    /** Lets the main looper, the network and the frames run for a while. */
    private fun settle(seconds: Long = 1) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            launchStarted()
            while (stack.lastOrNull()?.get()?.isFinishing == true) {
                stack.removeAt(stack.lastIndex).pause().stop().destroy()
                stack.lastOrNull()?.restart()?.start()?.resume()
            }
        }
    }

    private fun launch(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    /** Android would start the activity that an intent names; this host does it here. */
    private fun launchStarted() {
        val intent: Intent = shadowOf(application).nextStartedActivity ?: return
        if (intent.component?.packageName == application.packageName) {
            launch(intent)
        } else {
            println("→ Android opens: ${intent.action} ${intent.data ?: ""}")
        }
    }

    private fun show() {
        settle()
        val top = stack.lastOrNull()?.get() ?: return println("(no activity)")
        val windows = screen.windows()
        println("=== ${top.javaClass.simpleName}, step $step")
        screen.texts().forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(top.window.decorView.width.coerceAtLeast(1), top.window.decorView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        windows.forEachIndexed { index, view ->
            if (index > 0) canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("start.screens", "target/screens"), "step-${step++}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
