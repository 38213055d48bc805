/*
 * Pure helpers for the parent background SOS wait loop: the long-poll path, failure
 * classification, retry backoff and the consent scope hash.
 */
package ru.velsaren.app.live

import java.security.MessageDigest
import java.util.Base64

internal val SOS_WAIT_CURSOR = Regex("[a-f0-9]{64}")

internal fun parentSosWaitPath(cursor: String?): String {
    // The cursor must be null or exactly 64 lowercase hex characters, otherwise an
    // IllegalArgumentException is thrown. That check is what lets it go into the query unescaped.
    require(cursor == null || SOS_WAIT_CURSOR.matches(cursor))
    return if (cursor == null) "/v1/sos/wait" else "/v1/sos/wait?cursor=$cursor"
}

/**
 * A null status, meaning no HTTP response, falls through to RETRYING.
 */
internal fun parentBackgroundFailure(httpStatus: Int?): ParentBackgroundStatus = when (httpStatus) {
    401, 403 -> ParentBackgroundStatus.ACCESS_LOST
    400, 404, 405, 410, 422 -> ParentBackgroundStatus.UNAVAILABLE
    else -> ParentBackgroundStatus.RETRYING
}

/**
 * Clamps to 2.5–30 s, then doubles. For example, 1_000 becomes 5_000, 30_000 becomes 60_000 (the
 * maximum), and a 429 after 2_500 gives 5_000, raised to 15_000.
 */
internal fun parentBackgroundRetryMillis(previous: Long, httpStatus: Int?): Long =
    previous.coerceIn(
        2_500L,
        30_000L,
    ).times(2).let {
        if (httpStatus == 429 || httpStatus == 409) it.coerceAtLeast(15_000L) else it
    }

/**
 * Hashes origin, a NUL separator and the token, so ("ab","c") and ("a","bc") differ. The unpadded
 * base64url digest is 43 characters.
 */
internal fun parentBackgroundScope(origin: String, token: String): String =
    Base64.getUrlEncoder().withoutPadding()
        .encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest("$origin\u0000$token".toByteArray(Charsets.UTF_8)),
        )
