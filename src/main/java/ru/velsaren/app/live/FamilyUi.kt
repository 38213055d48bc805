/*
 * Immutable state for the family screen, built from members, children, events, alerts, zones,
 * sync, SOS and location-history fields; every field has a default, so an empty instance is valid
 * and changes are made with the generated copy().
 */
package ru.velsaren.app.live

import java.time.Instant

data class FamilyUi(
    val member: Member? = null,
    val children: List<Child> = emptyList(),
    val events: List<FamilyEvent> = emptyList(),
    val inbox: List<SosAlert> = emptyList(),
    val zones: List<Zone> = emptyList(),
    val loading: Boolean = false,
    val lastSync: Instant? = null,
    val syncError: String? = null,
    val actionPending: Boolean = false,
    val message: String? = null,
    val sos: SosStatus? = null,
    val retrySos: Boolean = false,
    val pushStatus: String? = null,
    val historyId: Int? = null,
    val history: List<GeoPoint>? = null,
)
