/*
 * A single stateless object stands in for every RuStore SDK logger.
 */
package ru.velsaren.app.push

import ru.rustore.sdk.pushclient.common.logger.Logger

/** Logger that discards all RuStore SDK output. */
internal object PrivatePushLogger : Logger {
    /**
     * Returning the same instance for every tag means loggers the SDK derives from it also drop
     * every message.
     */
    override fun createLogger(tag: String) = this

    override fun debug(message: String, throwable: Throwable?) = Unit

    override fun error(message: String, throwable: Throwable?) = Unit

    override fun info(message: String, throwable: Throwable?) = Unit

    override fun verbose(message: String, throwable: Throwable?) = Unit

    override fun warn(message: String, throwable: Throwable?) = Unit
}
