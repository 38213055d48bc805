// Stand-in for the RuStore push SDK's service base (see stubs/sdk/ru/rustore/sdk/pushclient/RuStorePushClient.kt).
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

/** The app overrides these callbacks; whoever delivers a push calls them on the service. */
abstract class RuStoreMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) = Unit

    open fun onDeletedMessages() = Unit

    open fun onNewToken(token: String) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
