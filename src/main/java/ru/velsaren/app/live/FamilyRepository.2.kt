package ru.velsaren.app.live

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMember(): Member =
    Member(getInt("device_id"), getString("role"), getString("name"), getString("family_name"), parents())

/**
 * Writes the same keys toMember reads, so a member survives a round trip.
 */
fun Member.toJson(): JSONObject =
    JSONObject().put("device_id", id).put("role", role)
        .put("name", name).put("family_name", family)
        .put("parent_names", JSONArray(parents))

internal fun JSONObject.parents(): List<String> {
    val array = getJSONArray("parent_names")
    return List(array.length()) { array.getString(it) }
}

/**
 * recorded_at must be an ISO-8601 instant, or Instant.parse throws.
 */
internal fun JSONObject.toPoint(): GeoPoint =
    GeoPoint(
        getDouble("latitude"),
        getDouble("longitude"),
        getDouble("accuracy_m"),
        // battery level may be reported as an explicit null
        if (isNull("battery_pct")) null else getInt("battery_pct"),
        Instant.parse(getString("recorded_at")),
    )

internal fun JSONObject.toSosAlert(): SosAlert =
    SosAlert(getString("incident_id"), getString("message"), Instant.parse(getString("recorded_at")))

/**
 * Viewed only when status is exactly "parent_viewed"; any other or unknown status reads as false.
 */
internal fun JSONObject.toSos(): SosStatus =
    SosStatus(getString("incident_id"), getString("status") == "parent_viewed")

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
