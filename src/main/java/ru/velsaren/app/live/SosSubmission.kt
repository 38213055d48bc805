/*
 * Pairs an SosStatus receipt with a coalesced flag; equality compares both.
 */
package ru.velsaren.app.live

data class SosSubmission(
    val receipt: SosStatus,
    val coalesced: Boolean,
)
