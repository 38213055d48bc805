/*
 * Pairs a token string with a Member; being a plain class, instances compare by identity.
 */
package ru.velsaren.app.live

class JoinedChild(val token: String, val member: Member)
