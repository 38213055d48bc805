package ru.velsaren.app.push

import android.app.Application
import android.content.Context
import android.util.Log

import ru.velsaren.app.BuildConfig
import ru.velsaren.app.live.SessionStore
import ru.rustore.sdk.pushclient.RuStorePushClient

/**
 * Runs at process start, before the push service handles any message.
 */
class VelsarenApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Push is only set up for parents, and only when a RuStore project ID is configured.
        if (BuildConfig.RUSTORE_PUSH_PROJECT_ID.isNotBlank() && SessionStore(this).load()?.member?.role == "parent") initializeRuStorePush(this)
    }
}

private val initializationLock = Any()

/**
 * The file-level lock stops concurrent callers from initializing the SDK twice. Returns whether it
 * ended up initialized.
 */
fun initializeRuStorePush(context: Context): Boolean = synchronized(initializationLock) {
    if (RuStorePushClient.isInitialized()) return true
    // Without a project ID the SDK cannot be initialized.
    if (BuildConfig.RUSTORE_PUSH_PROJECT_ID.isBlank()) return false
    return try {
        RuStorePushClient.init(
            application = context.applicationContext as Application,
            projectId = BuildConfig.RUSTORE_PUSH_PROJECT_ID,
            logger = PrivatePushLogger,
        )
        RuStorePushClient.isInitialized()
    } catch (_: RuntimeException) {
        // The failure is logged without details and reported as false instead of crashing the
        // caller.
        Log.w("VelsarenPush", "RuStore SDK initialization failed")
        false
    }
}
