/*
 * Immutable event record with id, kind, message and Instant timestamp.
 */
package ru.velsaren.app.live

import java.time.Instant

data class FamilyEvent(val id: Int, val kind: String, val message: String, val time: Instant)
