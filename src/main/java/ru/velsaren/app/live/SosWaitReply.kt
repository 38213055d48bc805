/*
 * Value carrying a cursor string together with a list of SosAlert entries.
 */
package ru.velsaren.app.live

data class SosWaitReply(
    val cursor: String,
    val alerts: List<SosAlert>,
)
