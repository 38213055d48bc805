/*
 * Turns the family-tracking HTTP API into typed Kotlin values. Each repository method calls Api
 * with a path, an optional method and an optional JSON body, then parses the reply text with
 * org.json. Reads go through objectAt or arrayAt, and most writes go through post. The top-level
 * extension functions build the Member, GeoPoint, SosAlert and SosStatus values shared by several
 * endpoints. Most fields are read with the strict get accessors, so a missing or mistyped field
 * throws JSONException instead of yielding a default.
 */
package ru.velsaren.app.live

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Typed use cases over [Api]. */
class FamilyRepository(private val api: Api) {

    suspend fun me(): Member = objectAt("/v1/me").toMember()

    /**
     * A child with no "last_position" gets a null point, but a missing "stale" throws
     * JSONException.
     */
    suspend fun children(): List<Child> =
        objectAt("/v1/family").getJSONArray("children").objects()
            .map { value ->
                Child(
                    id = value.getInt("id"),
                    name = value.getString("name"),
                    point = value.optJSONObject("last_position")?.toPoint(),
                    stale = value.getBoolean("stale"),
                )
            }

    /**
     * Instant.parse throws DateTimeParseException unless recorded_at is an ISO-8601 instant.
     */
    suspend fun events(): List<FamilyEvent> =
        arrayAt("/v1/events").map { value ->
            FamilyEvent(
                id = value.getInt("id"),
                kind = value.getString("kind"),
                message = value.getString("message"),
                time = Instant.parse(value.getString("recorded_at")),
            )
        }

    suspend fun history(id: Int): List<GeoPoint> =
        arrayAt("/v1/children/$id/history").map { it.toPoint() }

    suspend fun zones(): List<Zone> = arrayAt("/v1/zones").map { value ->
        Zone(
            id = value.getInt("id"),
            name = value.getString("name"),
            latitude = value.getDouble("latitude"),
            longitude = value.getDouble("longitude"),
            radius = value.getInt("radius_m"),
        )
    }

    /**
     * The reply is discarded, but post still parses it as a JSONObject, so a reply that is not an
     * object throws.
     */
    suspend fun createZone(name: String, latitude: Double, longitude: Double, radius: Int) {
        post(
            "/v1/zones",
            JSONObject()
                .put("name", name).put("latitude", latitude)
                .put("longitude", longitude).put("radius_m", radius),
        )
    }

    suspend fun pair(name: String): String =
        post("/v1/pairings", JSONObject().put("child_name", name))
            .getString("code")

    suspend fun preview(code: String): PairingPreview = post(
        "/v1/pairings/preview",
        JSONObject().put("code", code),
    ).let { value ->
        PairingPreview(
            family = value.getString("family_name"),
            child = value.getString("child_name"),
            parents = value.parents(),
        )
    }

    /**
     * The consent flag is always sent as true. The member's role is fixed to "child" here instead
     * of being read from the reply.
     */
    suspend fun join(code: String): JoinedChild = post(
        "/v1/pairings/join",
        JSONObject().put("code", code).put("consent", true),
    ).let { value ->
        JoinedChild(
            token = value.getString("child_token"),
            member = Member(
                value.getInt("device_id"),
                "child",
                value.getString("child_name"),
                value.getString("family_name"),
                value.parents(),
            ),
        )
    }

    /**
     * requestId is passed straight through as the fourth argument of Api.call. A reply without
     * "coalesced" yields false through optBoolean.
     */
    suspend fun sendSos(requestId: String): SosSubmission {
        val value = JSONObject(
            api.call("/v1/sos", "POST", JSONObject(), requestId),
        )
        return SosSubmission(value.toSos(), value.optBoolean("coalesced"))
    }

    suspend fun sosStatus(id: String): SosStatus =
        objectAt("/v1/sos/$id").toSos()

    suspend fun acknowledgeSos(id: String): SosStatus =
        post("/v1/sos/$id/ack", JSONObject()).toSos()

    suspend fun inbox(): List<SosAlert> = arrayAt("/v1/sos/inbox")
        .map { it.toSosAlert() }

    /**
     * A null cursor goes unchanged to Api.waitForSos. If the returned cursor fails
     * SOS_WAIT_CURSOR, require throws IllegalArgumentException and the reply's alerts are dropped.
     */
    suspend fun waitForSos(cursor: String?): SosWaitReply {
        val value = JSONObject(api.waitForSos(cursor))
        val next = value.getString("cursor")
        require(SOS_WAIT_CURSOR.matches(next))
        return SosWaitReply(
            cursor = next,
            alerts = value.getJSONArray("alerts").objects()
                .map { it.toSosAlert() },
        )
    }

    /**
     * Unlike post, this call never parses the reply, so any body is accepted. The same holds for
     * the DELETE calls below.
     */
    suspend fun registerPush(token: String) {
        api.call("/v1/push/devices", "PUT", JSONObject().put("token", token))
    }

    suspend fun checkIn() {
        post("/v1/check-ins", JSONObject())
    }

    suspend fun disconnect() {
        api.call("/v1/me", "DELETE")
    }

    suspend fun revoke(id: Int) {
        api.call("/v1/children/$id", "DELETE")
    }

    suspend fun eraseHistory() {
        api.call("/v1/family/data", "DELETE")
    }

    /**
     * A null battery is written as JSONObject.NULL so the key is present with an explicit null,
     * which toPoint reads back as null.
     */
    suspend fun upload(point: GeoPoint) {
        post(
            "/v1/positions",
            JSONObject()
                .put("latitude", point.latitude)
                .put("longitude", point.longitude)
                .put("accuracy_m", point.accuracy)
                .put("battery_pct", point.battery ?: JSONObject.NULL)
                .put("recorded_at", point.time.toString()),
        )
    }

    private suspend fun objectAt(path: String): JSONObject =
        JSONObject(api.call(path))

    private suspend fun arrayAt(path: String): List<JSONObject> =
        JSONArray(api.call(path)).objects()

    private suspend fun post(path: String, body: JSONObject): JSONObject =
        JSONObject(api.call(path, "POST", body))
}


fun JSONObject.toMember(): Member =
    Member(getInt("device_id"), getString("role"), getString("name"), getString("family_name"), parents())

/**
 * Writes the same keys that toMember reads, so toMember(m.toJson()) rebuilds an equal set of
 * fields.
 */
fun Member.toJson(): JSONObject =
    JSONObject().put("device_id", id).put("role", role)
        .put("name", name).put("family_name", family)
        .put("parent_names", JSONArray(parents))

/**
 * Throws if parent_names is absent. An empty array gives an empty list.
 */
internal fun JSONObject.parents(): List<String> {
    val array = getJSONArray("parent_names")
    return List(array.length()) { array.getString(it) }
}

/**
 * isNull is also true when battery_pct is absent, so a missing key gives a null battery as well.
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
 * The flag is true only for the exact status "parent_viewed". Any other value, including an
 * unknown one, gives false.
 */
internal fun JSONObject.toSos(): SosStatus =
    SosStatus(getString("incident_id"), getString("status") == "parent_viewed")

/**
 * Throws JSONException if any element is not an object. An empty array gives an empty list.
 */
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
