/*
 * Holds a signed-in session: server origin, access token and the member it belongs to.
 */
package ru.velsaren.app.live

class Session(val origin: String, val token: String, val member: Member)
