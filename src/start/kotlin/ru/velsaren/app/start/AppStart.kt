package ru.velsaren.app.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.test.core.app.ApplicationProvider
import familyserver.FamilyServer
import java.io.File
import java.net.BindException
import java.time.Duration
import java.time.Instant
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import ru.velsaren.app.MainActivity

/**
 * The app's start on Robolectric: the family server stand-in (or the one that already serves, when this
 * start is a second phone), then MainActivity launched as Android would, on a fresh install. This host
 * plays Android's part: it runs the activities, the services the app starts and stops, the permission
 * dialogs, the location providers and the notifications. Prints what the screen shows and writes it as a
 * PNG after each step; reads steps from standard input (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    /** False after `home`, until the launcher icon or a notification brings the app back. */
    private var foreground = true
    /** The activity that Android's permission dialog answers, and the request it shows. */
    private var permissionRequest: Pair<ActivityController<out Activity>, Intent>? = null
    private val deniedOnce = mutableSetOf<String>()
    private val notifications get() = application.getSystemService(NotificationManager::class.java)
    private val locations get() = application.getSystemService(LocationManager::class.java)
    private var step = 0
    private lateinit var screens: String
    private val screen = Screen(::shown)

    @Test
    fun start() {
        val family = System.getProperty("start.family", "Ивановы")
        val parent = System.getProperty("start.parent", "Мама")
        val server = try {
            FamilyServer().start()
        } catch (e: BindException) {
            null
        }
        if (server == null) {
            println("A family server already serves https://api.service.example: this phone uses it.")
        } else {
            println("Family server stand-in: https://api.service.example")
            println("Parent token for $parent ($family): ${server.createFamily(family, parent).single()}")
        }
        screens = System.getProperty("start.screens")
            ?: if (server == null) "target/screens-${ProcessHandle.current().pid()}" else "target/screens"
        PROVIDERS.filterNot(locations::isProviderEnabled).forEach { shadowOf(locations).setProviderEnabled(it, true) }
        // On a fresh install Android shows the app's notifications only once POST_NOTIFICATIONS is allowed.
        shadowOf(notifications).setNotificationsEnabled(false)
        launch(launcher())
        show()
        for (line in generateSequence(::readLine)) {
            val (command, argument) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (command) {
                "tap" -> when (screen.enabled(argument)) {
                    null -> println("No button «$argument»")
                    false -> println("«$argument» is disabled: the tap does nothing")
                    true -> screen.tap(argument)
                }
                "type" -> argument.split(" = ", limit = 2).let { (label, text) ->
                    if (!screen.type(label, text)) println("No field «$label»")
                }
                "scroll" -> if (!screen.scroll()) println("Nothing to scroll")
                "wait" -> settle(argument.toLongOrNull() ?: 1)
                "back" -> (shown() as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
                "allow", "deny" -> answer(command == "allow")
                "location" -> locate(argument.split(" ").mapNotNull { it.toDoubleOrNull() })
                "open" -> open(argument)
                "home" -> {
                    foreground = false
                    stack.lastOrNull()?.background()
                }
                "app" -> {
                    foreground = true
                    stack.lastOrNull()?.toFront() ?: launch(launcher())
                }
                "" -> Unit
                else -> println(
                    "Steps: tap TEXT | type LABEL = TEXT | scroll | wait SECONDS | back | allow | deny | " +
                        "location LAT LON [ACCURACY] | open TEXT | home | app",
                )
            }
            show()
        }
        server?.stop()
    }

    /** The activity on the screen; none while the app is in the background. */
    private fun shown() = stack.lastOrNull()?.get()?.takeIf { foreground }

    /** Lets the main looper, the network, the services and the frames run for a while. */
    private fun settle(seconds: Long = 1) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            launchStarted()
            runServices()
            while (stack.lastOrNull()?.get()?.isFinishing == true) {
                stack.removeAt(stack.lastIndex).background().destroy()
                if (foreground) stack.lastOrNull()?.toFront()
            }
        }
    }

    private fun launcher() =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, MainActivity::class.java)

    private fun launch(intent: Intent) {
        stack.lastOrNull()?.background()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Android would start the activity that an intent names, or show its permission dialog; this host does
     * it here. An intent with FLAG_ACTIVITY_CLEAR_TOP finishes the activities above its own, which gets it
     * through onNewIntent when FLAG_ACTIVITY_SINGLE_TOP is set and is started anew otherwise.
     */
    private fun launchStarted() {
        val intent: Intent = shadowOf(application).nextStartedActivity ?: return
        val index = stack.indexOfLast { it.get().javaClass.name == intent.component?.className }
        when {
            intent.action == REQUEST_PERMISSIONS -> stack.lastOrNull()?.let { asker ->
                permissionRequest = asker to intent
                if (asker.state == Lifecycle.State.RESUMED) asker.pause()
            }
            intent.component?.packageName != application.packageName -> println("→ Android opens: ${intent.action} ${intent.data ?: ""}")
            index >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 -> {
                foreground = true
                while (stack.lastIndex > index) stack.removeAt(stack.lastIndex).background().destroy()
                if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                    stack[index].newIntent(intent).toFront()
                } else {
                    stack.removeAt(index).background().destroy()
                    launch(intent)
                }
            }
            else -> {
                foreground = true
                launch(intent)
            }
        }
    }

    /** Creates and starts the services the app starts, each intent an onStartCommand, and destroys the stopped ones. */
    private fun runServices() {
        while (true) {
            val intent: Intent = shadowOf(application).nextStartedService ?: break
            val name = intent.component?.takeIf { it.packageName == application.packageName }?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent: Intent = shadowOf(application).nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { stopped ->
            services.values.remove(stopped)
            stopped.destroy()
        }
    }

    /** Answers Android's permission dialog: grants or denies what it asks, and the result reaches the activity. */
    private fun answer(allow: Boolean) {
        val (asker, request) = permissionRequest ?: return println("No permission dialog is open")
        permissionRequest = null
        val names = request.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
        if (allow) shadowOf(application).grantPermissions(*names) else shadowOf(application).denyPermissions(*names)
        if (Manifest.permission.POST_NOTIFICATIONS in names) shadowOf(notifications).setNotificationsEnabled(allow)
        // After a first denial Android shows its rationale; after a second one it asks no more.
        names.forEach { shadowOf(application.packageManager).setShouldShowRequestPermissionRationale(it, !allow && deniedOnce.add(it)) }
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results)
        shadowOf(asker.get()).receiveResult(request, Activity.RESULT_OK, data)
        if (foreground && asker === stack.lastOrNull()) asker.toFront()
    }

    /** The phone's GPS and network providers report this fix. */
    private fun locate(values: List<Double>) {
        if (values.size !in 2..3) return println("Steps: location LAT LON [ACCURACY]")
        PROVIDERS.forEach { provider ->
            shadowOf(locations).simulateLocation(
                Location(provider).apply {
                    latitude = values[0]
                    longitude = values[1]
                    accuracy = values.getOrElse(2) { 10.0 }.toFloat()
                    time = Instant.now().toEpochMilli()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
        }
    }

    /** Taps the notification whose title or text is [text], or its action button with that title. */
    private fun open(text: String) {
        for (posted in notifications.activeNotifications) {
            val notice = posted.notification
            if (text == notice.title() || text == notice.text()) {
                notice.contentIntent?.send()
                if (notice.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(posted.tag, posted.id)
                return
            }
            notice.actions.orEmpty().firstOrNull { it.title == text }?.let { return it.actionIntent.send() }
        }
        println("No notification «$text»")
    }

    private fun show() {
        settle()
        val top = stack.lastOrNull()?.get()
        println("=== ${if (foreground) top?.javaClass?.simpleName ?: "(no activity)" else "Home screen, the app in the background"}, step $step")
        if (foreground && top != null) {
            screen.texts().forEach { println("  $it") }
            screenshot(top)
        }
        permissionRequest?.let { (_, request) ->
            println("Android asks to allow: ${request.getStringArrayExtra(PERMISSION_NAMES).orEmpty().joinToString()} (allow | deny)")
        }
        notifications.activeNotifications.forEach { posted ->
            val notice = posted.notification
            println("Notification: ${notice.title()} · ${notice.text()}" + notice.actions.orEmpty().joinToString("") { " [${it.title}]" })
        }
        step++
    }

    private fun screenshot(top: Activity) {
        val windows = screen.windows()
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
        val file = File(screens, "step-$step.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }

    private val ActivityController<out Activity>.state get() = (get() as LifecycleOwner).lifecycle.currentState

    /** Pauses and stops the activity, as when another covers it or the Home button is pressed. */
    private fun ActivityController<out Activity>.background() = apply {
        if (state == Lifecycle.State.RESUMED) pause()
        if (state == Lifecycle.State.STARTED) stop()
    }

    private fun ActivityController<out Activity>.toFront() = apply {
        if (state == Lifecycle.State.CREATED) restart().start()
        if (state == Lifecycle.State.STARTED) resume()
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    companion object {
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        /** The phone's location providers, on as on a phone with location turned on. */
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
