/*
 * Turns a push data map into an SosPush only when it describes a fresh SOS. incident_id must fully
 * match lowercase hex in 8-4-4-4-12 groups, and sent_at must parse as an offset timestamp. The now
 * parameter lets tests fix the reference time.
 */
package ru.velsaren.app.push

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

data class SosPush(val incidentId: String) {
    companion object {
        private val incidentIdPattern = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")

        fun parse(data: Map<String, String>, now: Instant = Instant.now()): SosPush? {
            if (data["type"] != "sos") return null
            val incidentId = data["incident_id"]?.takeIf(incidentIdPattern::matches) ?: return null
            // The 35-character cap rejects oversized input before it is parsed.
            val sentAt = data["sent_at"]?.takeIf { it.length <= 35 } ?: return null
            val createdAt = try {
                OffsetDateTime.parse(sentAt).toInstant()
            } catch (_: DateTimeParseException) {
                return null
            }
            // With now at 12:00:00Z, a sent_at of 11:54:59Z gives null, while 12:00:59+00:00
            // passes.
            return SosPush(incidentId).takeIf { isFreshSos(createdAt, now) }
        }
    }
}

/** True when [created] is at most five minutes old and at most one minute ahead of [now]. */
fun isFreshSos(created: Instant, now: Instant): Boolean =
    !created.isBefore(now.minusSeconds(300)) && !created.isAfter(now.plusSeconds(60))
