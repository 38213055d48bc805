/*
 * Checks a server address and reduces it to a bare origin. It accepts HTTPS with a host and no
 * user info, query, fragment or path beyond "/"; plain HTTP is accepted only for the listed local
 * hosts when allowLocalHttp is set.
 */
package ru.velsaren.app.live

import java.net.URI

internal fun serverOrigin(raw: String, allowLocalHttp: Boolean): String {
    val uri = runCatching { URI(raw.trim()) }.getOrNull()
    val host = uri?.host
    val isLocalHost = host in listOf("10.0.2.2", "127.0.0.1", "localhost")
    // A string that fails to parse gives a null uri, so require throws IllegalArgumentException
    // with the message below.
    require(
        uri != null &&
            host != null &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.rawPath in listOf("", "/") &&
            (uri.port == -1 || uri.port in 1..65535) &&
            (
                uri.scheme == "https" ||
                    (
                        uri.scheme == "http" &&
                            allowLocalHttp &&
                            isLocalHost
                        )
                )
    ) { "Укажите адрес HTTPS без пути. Локальный HTTP доступен в тестовой сборке." }
    return uri.toASCIIString().trimEnd('/')
}
