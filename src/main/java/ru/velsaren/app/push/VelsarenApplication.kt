package ru.velsaren.app.push

import android.app.Application

import ru.velsaren.app.BuildConfig
import ru.velsaren.app.live.SessionStore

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
