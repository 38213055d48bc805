/*
 * Pairs the HTTP status with a user-facing message. It is an IOException subtype.
 */
package ru.velsaren.app.live

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
