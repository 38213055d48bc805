// Stand-in for the RuStore push SDK's message (see stubs/sdk/ru/rustore/sdk/pushclient/RuStorePushClient.kt).
package ru.rustore.sdk.pushclient.messaging.model

/** A push as it reaches the app: its data pairs. */
class RemoteMessage(val data: Map<String, String>)
