/*
 * Hosts the Compose app and feeds it the view model's UI state, the tracking service's sharing
 * flag and latest point, and a notice string. Lifecycle events are forwarded as they arrive: start
 * and stop go to the model's visible and hidden calls, while resume, pause, save and restore go to
 * the permission helper. An intent carrying the SOS action stores the current elapsed-realtime
 * stamp in a compose state, so each open produces a new value. Dialing opens the dialer for 112
 * and, if no app can handle it, shows a notice instead.
 */
package ru.velsaren.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import ru.velsaren.app.live.FamilyViewModel
import ru.velsaren.app.live.LiveActivity
import ru.velsaren.app.live.ParentAlerts
import ru.velsaren.app.live.TrackingService

class MainActivity : ComponentActivity() {
    /**
     * Created lazily on first use. The permission helper's bound callback reads it, so both exist
     * from onCreate on.
     */
    private val model by lazy { ViewModelProvider(this)[FamilyViewModel::class.java] }
    private val permissions by lazy { PhonePermissions(this, model::notificationsChanged) }
    private var deviceNotice by mutableStateOf<String?>(null)
    /**
     * Zero means no SOS open was requested. Each SOS intent stores a fresh elapsedRealtime stamp,
     * so two opens never look alike.
     */
    private var sosOpenSignal by mutableLongStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissions.restore(savedInstanceState)
        // This runs only on a fresh launch. After recreation the bundle is non-null, so the same
        // launching intent does not fire the SOS signal twice.
        if (savedInstanceState == null && intent.action == ParentAlerts.OPEN_SOS_ACTION) {
            sosOpenSignal = SystemClock.elapsedRealtime()
        }
        setContent {
            RyadomTheme {
                val ui by model.ui.collectAsState()
                val sharing by TrackingService.sharing.collectAsState()
                // A notice from a failed dial takes precedence over the permission helper's child
                // notice.
                val childNotice = deviceNotice ?: permissions.childNotice
                val recentPoint by TrackingService.recentPoint.collectAsState()
                RyadomApp(
                    ui = ui,
                    model = model,
                    sharing = sharing,
                    childNotice = childNotice,
                    recentPoint = recentPoint,
                    onOpenSetup = remember(this) { this::openSetup },
                    onDial = remember(this) { this::dial },
                    permissions = permissions,
                    sosOpenSignal = sosOpenSignal
                )
                permissions.Dialog(ui.member)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == ParentAlerts.OPEN_SOS_ACTION) {
            sosOpenSignal = SystemClock.elapsedRealtime()
            // Unlike a launch, an SOS intent arriving while the activity exists also makes the
            // model reload.
            model.reload()
        }
    }

    override fun onStart() {
        super.onStart()
        model.visible()
    }

    override fun onStop() {
        model.hidden()
        super.onStop()
    }

    private fun openSetup() {
        startActivity(Intent(this, LiveActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        permissions.resume()
    }

    override fun onPause() {
        permissions.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The helper writes its state before super saves, and restore reads it back in onCreate.
        permissions.save(outState)
        super.onSaveInstanceState(outState)
    }

    private fun dial() {
        val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"))
        try {
            startActivity(call)
        } catch (_: ActivityNotFoundException) {
            // This notice is never cleared in this class, so it keeps overriding the child notice
            // for the activity's lifetime.
            deviceNotice = "Открой телефон и набери 112."
        }
    }
}
