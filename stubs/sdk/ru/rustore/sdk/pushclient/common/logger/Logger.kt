// Stand-in for the RuStore push SDK's logger interface (see stubs/sdk/ru/rustore/sdk/pushclient/RuStorePushClient.kt).
package ru.rustore.sdk.pushclient.common.logger

interface Logger {
    fun createLogger(tag: String): Logger
    fun debug(message: String, throwable: Throwable?)
    fun error(message: String, throwable: Throwable?)
    fun info(message: String, throwable: Throwable?)
    fun verbose(message: String, throwable: Throwable?)
    fun warn(message: String, throwable: Throwable?)
}
