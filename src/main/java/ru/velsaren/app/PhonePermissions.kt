/*
 * Runs the Android permission and settings flow for the signed-in member, branching on the session
 * role "child" or "parent". For a child, a consent dialog starts a walkthrough, and each later
 * step is chosen from the stored consent, sharing state, notification access and location access.
 * That step either requests a permission, opens a settings explanation or starts TrackingService
 * in the foreground. For a parent, it offers notifications once and then offers the background
 * receiver. The `prompt` Compose state picks which dialog `Dialog` shows, and in-memory flags gate
 * re-entry while a system request is open. The activity must call restore, resume, pause and save
 * from its lifecycle.
 */
package ru.velsaren.app

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import ru.velsaren.app.live.Member
import ru.velsaren.app.live.ParentAlertDiagnostics
import ru.velsaren.app.live.ParentAlerts
import ru.velsaren.app.live.ParentBackgroundService
import ru.velsaren.app.live.Session
import ru.velsaren.app.live.SessionStore
import ru.velsaren.app.live.Sharing
import ru.velsaren.app.live.TrackingService

/** Drives the runtime permission prompts for child and parent sessions. */
class PhonePermissions(
    private val activity: ComponentActivity,
    private val notificationsChanged: () -> Unit,
) {
    private val sessions = SessionStore(activity)
    private val consent = ChildLocationConsentStore(activity)
    /**
     * Flags here outlive the activity, so "already asked" and "already offered" decisions hold
     * across launches.
     */
    private val prefs = activity.getSharedPreferences("velsaren_permission_requests", Context.MODE_PRIVATE)
    private val alerts = ParentAlerts(activity)
    /**
     * Set only between resume and pause, and every automatic step checks it, so no dialog or
     * system request starts while the activity is in the background.
     */
    private var activityResumed = false
    /**
     * True while a system permission dialog is open, which blocks advanceChild,
     * continueParentBackground and a second notification launch until the result callback clears
     * it.
     */
    private var nativeRequestPending = false
    /**
     * True only after the child accepts consent, and only then do request and settings steps run;
     * a plain resume can show the consent dialog but never a system prompt.
     */
    private var childWalkthrough = false
    /**
     * Remembers that the parent chose background reception before notifications were usable, so
     * the service starts once notifications can post.
     */
    private var parentBackgroundPending = false
    /**
     * Compose state: assigning it recomposes `Dialog`, and null means no dialog.
     */
    private var prompt by mutableStateOf<Prompt?>(null)
    var childNotice by mutableStateOf<String?>(null)
        private set
    var parentDiagnostics by mutableStateOf<ParentAlertDiagnostics?>(null)
        private set
    var parentTestMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Launchers are registered in the constructor because registerForActivityResult must run
     * before the activity is started, so this object has to be created early in onCreate.
     */
    private val locationPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        nativeRequestPending = false
        // Any denial leaves the walkthrough and shows a notice, and resumeChildIfVisible then
        // recomputes the step, for example to the settings step.
        if (!hasLocation()) {
            childWalkthrough = false
            childNotice = "Разреши доступ к геопозиции в настройках телефона."
        }
        resumeChildIfVisible()
    }

    private val notificationPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { allowed ->
        nativeRequestPending = false
        // The role is read again at result time, so a session that changed while the dialog was
        // open picks the matching branch, and other roles are ignored.
        when (sessions.load()?.member?.role) {
            "child" -> {
                if (!allowed) {
                    childWalkthrough = false
                    childNotice = Sharing.NO_NOTIFICATION.label
                }
                resumeChildIfVisible()
            }
            "parent" -> {
                // Refreshing first matters because continueParentBackground reads
                // parentDiagnostics.canPost.
                refreshParent()
                // A denial drops a pending background start, so the service is not started without
                // notifications.
                if (!allowed) parentBackgroundPending = false
                if (activityResumed) continueParentBackground()
            }
        }
    }

    /**
     * A null bundle, as on first launch, resets every flag to false, and a saved prompt name that
     * matches no entry restores as no prompt.
     */
    fun restore(state: Bundle?) {
        prompt = state?.getString("permission_prompt")?.let { saved ->
            Prompt.entries.firstOrNull { it.name == saved }
        }
        childWalkthrough = state?.getBoolean("child_permission_walkthrough") == true
        // Restoring this keeps a recreated activity from launching a second request before the
        // first result arrives.
        nativeRequestPending = state?.getBoolean("native_permission_pending") == true
        parentBackgroundPending = state?.getBoolean("parent_background_pending") == true
    }

    fun save(state: Bundle) {
        state.putString("permission_prompt", prompt?.name)
        state.putBoolean("child_permission_walkthrough", childWalkthrough)
        state.putBoolean("native_permission_pending", nativeRequestPending)
        state.putBoolean("parent_background_pending", parentBackgroundPending)
    }

    /**
     * Each resume re-evaluates permissions, because the user may have changed them in system
     * settings while away.
     */
    fun resume() {
        activityResumed = true
        val session = sessions.load()
        when (session?.member?.role) {
            "child" -> advanceChild(session)
            "parent" -> {
                refreshParent()
                ParentBackgroundService.resumeIfEnabled(activity)
                // The parent notification explanation appears at most once per install; the flag
                // is written before the prompt shows, so dismissing it does not bring it back.
                if (prompt == null && canRequestNotifications() &&
                    !prefs.getBoolean(PARENT_PROMPT_SHOWN, false)
                ) {
                    prefs.edit().putBoolean(PARENT_PROMPT_SHOWN, true).apply()
                    prompt = Prompt.PARENT_NOTIFICATIONS
                } else {
                    // When no explanation is due, the flow goes straight to the
                    // background-reception step.
                    continueParentBackground()
                }
            }
        }
    }

    fun pause() {
        activityResumed = false
    }

    fun reviewChildPermissions() {
        if (sessions.load()?.member?.role == "child") prompt = Prompt.CHILD_CONSENT
    }

    /**
     * PAUSED is stored only for a child session, but the tracking service is stopped in every
     * case.
     */
    fun stopChildSharing() {
        sessions.load()
            ?.takeIf { it.member.role == "child" }
            ?.let { consent.write(it, ChildLocationChoice.PAUSED) }
        activity.stopService(Intent(activity, TrackingService::class.java))
    }

    /**
     * Checks run in order. A system request is made while one is still possible; if app
     * notifications are off, app settings open. If the alert channel exists its settings open,
     * otherwise app settings are the fallback.
     */
    fun openParentNotifications() {
        if (sessions.load()?.member?.role != "parent") return
        when {
            canRequestNotifications() -> launchNotifications()
            !alerts.diagnostics().appNotificationsEnabled -> openAppNotifications()
            activity.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(ParentAlerts.CHANNEL_ID) != null ->
                activity.startActivity(
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, ParentAlerts.CHANNEL_ID),
                )
            else -> openAppNotifications()
        }
    }

    /**
     * Marks the offer as made before showing it, so continueParentBackground never offers it
     * automatically again.
     */
    fun reviewParentBackground() {
        if (sessions.load()?.member?.role != "parent") return
        prefs.edit().putBoolean(PARENT_BACKGROUND_OFFERED, true).apply()
        prompt = Prompt.PARENT_BACKGROUND
    }

    /**
     * Clears the pending start first, so a later continueParentBackground cannot restart the
     * service.
     */
    fun stopParentBackground() {
        parentBackgroundPending = false
        ParentBackgroundService.requestStop(activity)
    }

    /**
     * Any signed-in member can get the battery explanation; without a session nothing happens.
     */
    fun reviewBatterySettings() {
        if (sessions.load() != null) prompt = Prompt.BATTERY_SETTINGS
    }

    fun testParentAlert() {
        if (sessions.load()?.member?.role == "parent") {
            parentTestMessage = alerts.postTest().message
            refreshParent()
        }
    }

    /**
     * Also runs the owner's callback, so UI outside this class can react to changed notification
     * state.
     */
    private fun refreshParent() {
        parentDiagnostics = alerts.diagnostics()
        notificationsChanged()
    }

    private fun allowChild() {
        val session = sessions.load()?.takeIf { it.member.role == "child" } ?: return
        // If the choice cannot be saved, the walkthrough does not start and the child sees why.
        if (!consent.write(session, ChildLocationChoice.ALLOWED)) {
            prompt = null
            childNotice = "Не удалось сохранить выбор. Геопозиция не будет передаваться."
            return
        }
        childNotice = null
        // Sets the walkthrough before closing the prompt and advancing, so advanceChild may act on
        // request and settings steps right away.
        childWalkthrough = true
        prompt = null
        advanceChild(session)
    }

    private fun declineChild() {
        sessions.load()?.takeIf { it.member.role == "child" }
            ?.let { consent.write(it, ChildLocationChoice.PAUSED) }
        childWalkthrough = false
        prompt = null
    }

    /**
     * Used by result callbacks, which can arrive while the activity is not resumed; then the next
     * resume() advances instead.
     */
    private fun resumeChildIfVisible() {
        if (!activityResumed) return
        sessions.load()?.takeIf { it.member.role == "child" }
            ?.let { advanceChild(it) }
    }

    private fun advanceChild(session: Session) {
        // Does nothing while a system dialog is open or the activity is hidden; the result
        // callback or the next resume calls it again.
        if (nativeRequestPending || !activityResumed) return
        val step = nextChildLocationStep(
            consent.read(session),
            TrackingService.sharing.value.isSharingActive(),
            notificationAccess(),
            locationAccess(),
        )
        when (step) {
            ChildLocationStep.NONE -> childWalkthrough = false
            // Does not replace a dialog already on screen, such as the battery explanation.
            ChildLocationStep.EXPLAIN -> if (prompt == null) prompt = Prompt.CHILD_CONSENT
            ChildLocationStep.REQUEST_NOTIFICATIONS,
            ChildLocationStep.REQUEST_LOCATION,
            ChildLocationStep.OPEN_NOTIFICATION_SETTINGS,
            ChildLocationStep.OPEN_LOCATION_SETTINGS -> if (childWalkthrough) {
                requestChild(step)
            }
            ChildLocationStep.START ->
                try {
                    // The walkthrough ends before the start attempt, so a failure leaves only the
                    // notice and no further automatic steps.
                    childWalkthrough = false
                    childNotice = null
                    ContextCompat.startForegroundService(
                        activity,
                        Intent(activity, TrackingService::class.java),
                    )
                } catch (_: IllegalStateException) {
                    childNotice = "Android не запустил передачу. Проверь разрешения телефона."
                } catch (_: SecurityException) {
                    childNotice = "Проверь разрешения на геопозицию и уведомления."
                }
        }
    }

    private fun requestChild(step: ChildLocationStep) {
        when (step) {
            ChildLocationStep.REQUEST_NOTIFICATIONS -> launchNotifications()
            ChildLocationStep.REQUEST_LOCATION -> {
                // Setting LOCATION_REQUESTED lets locationAccess later tell a permanent denial
                // from a permission never asked for.
                nativeRequestPending = true
                prefs.edit().putBoolean(LOCATION_REQUESTED, true).apply()
                locationPermission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            // Settings steps end the walkthrough and hand over to an explanation dialog, whose
            // button opens the system screen.
            ChildLocationStep.OPEN_NOTIFICATION_SETTINGS -> {
                childWalkthrough = false
                prompt = Prompt.CHILD_NOTIFICATION_SETTINGS
            }
            ChildLocationStep.OPEN_LOCATION_SETTINGS -> {
                childWalkthrough = false
                prompt = Prompt.CHILD_LOCATION_SETTINGS
            }
            else -> Unit
        }
    }

    private fun launchNotifications() {
        // Before Android 13 there is no notification runtime permission, so nothing is launched;
        // the pending check stops a second dialog while one is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nativeRequestPending) {
            nativeRequestPending = true
            prefs.edit().putBoolean(NOTIFICATIONS_REQUESTED, true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Waits until parentDiagnostics reports that notifications can post, so the background service
     * is never started or offered before that.
     */
    private fun continueParentBackground() {
        if (!activityResumed || nativeRequestPending) return
        val notificationsReady = parentDiagnostics?.canPost == true
        if (!notificationsReady) return
        // A pending choice from allowParentBackground wins over offering the dialog, and it is
        // cleared before the start so the start happens once.
        if (parentBackgroundPending) {
            parentBackgroundPending = false
            ParentBackgroundService.requestStart(activity)
        } else if (prompt == null && !prefs.getBoolean(PARENT_BACKGROUND_OFFERED, false)) {
            reviewParentBackground()
        }
    }

    private fun allowParentBackground() {
        parentBackgroundPending = true
        // With notifications ready the service starts at once; otherwise the notification route
        // runs first, and its callback or the next resume finishes the start.
        if (parentDiagnostics?.canPost == true) continueParentBackground() else openParentNotifications()
    }

    private fun notificationAccess(): ChildPermissionAccess = when {
        TrackingService.visibleNotifications(activity) -> ChildPermissionAccess.GRANTED
        canRequestNotifications() -> ChildPermissionAccess.REQUESTABLE
        else -> ChildPermissionAccess.SETTINGS
    }

    /**
     * A request is possible only on Android 13 or later while the permission is missing. Rationale
     * is false both before the first request and after a permanent denial, so the stored flag
     * separates the two. Never asked gives true; asked, denied and rationale now false gives
     * false, which sends the child to settings.
     */
    private fun canRequestNotifications(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS) &&
            (
                !prefs.getBoolean(NOTIFICATIONS_REQUESTED, false) ||
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                )

    /**
     * Same idea for location. Granted comes first; if a request was made and no rationale is shown
     * for coarse location, only settings can help. Otherwise, including after a single denial
     * where the rationale is shown, another request is allowed.
     */
    private fun locationAccess(): ChildPermissionAccess = when {
        hasLocation() -> ChildPermissionAccess.GRANTED
        prefs.getBoolean(LOCATION_REQUESTED, false) &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) ->
            ChildPermissionAccess.SETTINGS
        else -> ChildPermissionAccess.REQUESTABLE
    }

    private fun hasLocation() =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Not every device handles the battery optimization screen, so the app details page is the
     * fallback.
     */
    private fun openBatterySettings() {
        try {
            activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            openAppDetails()
        }
    }

    private fun openAppDetails() =
        activity.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null),
            ),
        )

    private fun openAppNotifications() =
        activity.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
        )

    /**
     * Each branch also checks the member's role, so a prompt left from another role renders
     * nothing while staying set.
     */
    @Composable
    fun Dialog(member: Member?) {
        when (prompt) {
            Prompt.CHILD_CONSENT -> if (member?.role == "child") {
                ChildLocationConsentDialog(
                    member.parents,
                    ::allowChild,
                    ::declineChild,
                )
            }
            Prompt.PARENT_NOTIFICATIONS -> if (member?.role == "parent") {
                Explanation(
                    title = "Разрешить уведомления SOS?",
                    body = "Уведомления нужны, чтобы Android мог показать семейный SOS " +
                        "со звуком и вибрацией согласно настройкам телефона.",
                    action = "Разрешить уведомления",
                    onContinue = ::openParentNotifications,
                )
            }
            Prompt.CHILD_NOTIFICATION_SETTINGS -> if (member?.role == "child") {
                Explanation(
                    title = "Разреши уведомления",
                    body = "Без видимого уведомления «Рядом» не начнёт передавать геопозицию. " +
                        "Проверь уведомления приложения в настройках телефона.",
                    action = "Открыть настройки",
                    onContinue = ::openAppNotifications,
                )
            }
            Prompt.CHILD_LOCATION_SETTINGS -> if (member?.role == "child") {
                Explanation(
                    title = "Разреши геопозицию",
                    body = "Открой разрешения приложения и предоставь доступ к геопозиции во время использования.",
                    action = "Открыть настройки",
                    onContinue = ::openAppDetails,
                )
            }
            Prompt.PARENT_BACKGROUND -> if (member?.role == "parent") {
                Explanation(
                    title = "Разрешить фоновый приём SOS?",
                    body = "«Рядом» будет ждать семейные сигналы, когда приложение свёрнуто. " +
                        "Android покажет постоянное уведомление. Через него можно остановить приём.",
                    action = "Разрешить в фоне",
                    onContinue = ::allowParentBackground,
                )
            }
            // Only the battery explanation is shown for any non-null member.
            Prompt.BATTERY_SETTINGS -> if (member != null) {
                Explanation(
                    title = "Работа в фоне",
                    body = "Если телефон задерживает обновления при выключенном экране, " +
                        "проверь ограничения для «Рядом» в настройках батареи. Ослабление ограничений " +
                        "может увеличить расход заряда.",
                    action = "Открыть настройки батареи",
                    onContinue = ::openBatterySettings,
                )
            }
            null -> Unit
        }
    }

    /**
     * Every exit clears the prompt, and the confirm button clears it before running the action, so
     * an action that sets a new prompt keeps it.
     */
    @Composable
    private fun Explanation(
        title: String,
        body: String,
        action: String,
        onContinue: () -> Unit,
    ) = AlertDialog(
        onDismissRequest = { prompt = null },
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton({ prompt = null; onContinue() }) { Text(action) }
        },
        dismissButton = {
            TextButton({ prompt = null }) { Text("Не сейчас") }
        },
    )

    /**
     * SharedPreferences keys in the "velsaren_permission_requests" file.
     */
    private companion object {
        const val NOTIFICATIONS_REQUESTED = "notifications_requested"
        const val LOCATION_REQUESTED = "location_requested"
        const val PARENT_PROMPT_SHOWN = "parent_prompt_shown"
        const val PARENT_BACKGROUND_OFFERED = "parent_background_offered"
    }

    /**
     * Names are saved to the Bundle by `save`, so renaming an entry makes a saved prompt restore
     * as null.
     */
    private enum class Prompt {
        CHILD_CONSENT,
        CHILD_NOTIFICATION_SETTINGS,
        CHILD_LOCATION_SETTINGS,
        PARENT_NOTIFICATIONS,
        PARENT_BACKGROUND,
        BATTERY_SETTINGS,
    }
}
