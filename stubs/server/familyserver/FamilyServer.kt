// Stand-in for the family server behind https://api.service.example, which can't be had here: the endpoints that
// the app's FamilyRepository calls, in memory. Start it with `main` below (README) or from a test.
package familyserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FamilyServer(val clock: () -> Instant = Instant::now, private val waitMillis: Long = 25_000) {
    class Device(val id: Int, val role: String, val name: String, val family: Family, val token: String) {
        var active = true
        val points = mutableListOf<Point>()
        val insideZones = mutableSetOf<Int>()
        var pushToken: String? = null
    }

    class Point(val json: JSONObject, val time: Instant)
    class Zone(val id: Int, val name: String, val latitude: Double, val longitude: Double, val radius: Int)
    class Event(val id: Int, val kind: String, val message: String, val time: Instant)
    class Incident(val id: String, val child: Device, val key: String, val time: Instant, val seq: Long) {
        var viewed = false
    }
    class Invitation(val code: String, val family: Family, val childName: String, val expires: Instant)

    class Family(val id: Int, val name: String) {
        val devices = mutableListOf<Device>()
        val zones = mutableListOf<Zone>()
        val events = mutableListOf<Event>()
        val incidents = mutableListOf<Incident>()
        val parents get() = devices.filter { it.active && it.role == "parent" }
        val children get() = devices.filter { it.active && it.role == "child" }
    }

    class Failure(val status: Int) : Exception()

    private val lock = Object()
    private val random = SecureRandom()
    private val families = mutableListOf<Family>()
    private val devices = mutableMapOf<String, Device>()
    private val invitations = mutableMapOf<String, Invitation>()
    private val cursors = mutableMapOf<String, Pair<Family, Long>>()
    private var nextId = 1
    private var sosSeq = 0L
    private var http: HttpsServer? = null

    /** Creates a family and its parent devices, as the family website would; returns their tokens. */
    fun createFamily(name: String, vararg parents: String): List<String> = synchronized(lock) {
        val family = Family(nextId++, name).also { families += it }
        parents.map { addDevice(family, "parent", it).token }
    }

    fun start(port: Int = 443, keystore: File = defaultKeystore()): FamilyServer {
        val password = keystorePassword.toCharArray()
        if (!keystore.exists()) createKeystore(keystore)
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }

        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { task -> Thread(task, "family-server").apply { isDaemon = true } }
            createContext("/") { exchange -> serve(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun serve(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = if (text.isBlank()) JSONObject() else JSONObject(text)
            handle(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, request, exchange)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.status)
        } catch (error: JSONException) {
            422 to JSONObject().put("error", 422)
        }
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun handle(method: String, path: String, query: String?, body: JSONObject, exchange: HttpExchange): Pair<Int, Any?> {
        val parts = path.trim('/').split('/')
        val route = "$method /" + parts.mapIndexed { i, p -> if (i >= 2 && (p.toIntOrNull() != null || p.length == 36)) "*" else p }.joinToString("/")
        if (route == "GET /v1/sos/wait") return 200 to waitForSos(device(exchange, "parent"), query)
        return synchronized(lock) {
            when (route) {
                "POST /v1/pairings/preview" -> 200 to invitation(body).let { preview(it.family, it.childName) }
                "POST /v1/pairings/join" -> 200 to join(body)
                else -> route(route, parts, body, exchange)
            }
        }
    }

    private fun route(route: String, parts: List<String>, body: JSONObject, exchange: HttpExchange): Pair<Int, Any?> {
        val me = device(exchange, null)
        val family = me.family
        fun parent() = if (me.role != "parent") throw Failure(403) else me
        fun child() = if (me.role != "child") throw Failure(403) else me
        return when (route) {
            "GET /v1/me" -> 200 to member(me)
            "DELETE /v1/me" -> { me.active = false; 204 to null }
            "GET /v1/family" -> { parent(); 200 to JSONObject().put("children", JSONArray(family.children.map(::childJson))) }
            "GET /v1/events" -> { parent(); 200 to JSONArray(family.events.sortedByDescending { it.id }.map(::eventJson)) }
            "GET /v1/children/*/history" -> { parent(); 200 to JSONArray(familyChild(family, parts[2]).points.reversed().map { it.json }) }
            "DELETE /v1/children/*" -> { parent(); familyChild(family, parts[2]).active = false; 204 to null }
            "DELETE /v1/family/data" -> { parent(); eraseData(family); 204 to null }
            "GET /v1/zones" -> 200 to JSONArray(family.zones.map(::zoneJson))
            "POST /v1/zones" -> { parent(); 201 to zoneJson(createZone(family, body)) }
            "POST /v1/pairings" -> { parent(); 201 to createInvitation(family, body) }
            "POST /v1/positions" -> { addPosition(child(), body); 201 to JSONObject().put("accepted", true) }
            "POST /v1/check-ins" -> { child(); 201 to eventJson(addEvent(family, "check_in", "${me.name}: дошёл/дошла")) }
            "POST /v1/sos" -> sos(child(), exchange.requestHeaders.getFirst("Idempotency-Key"))
            "GET /v1/sos/inbox" -> { parent(); 200 to JSONArray(inbox(family).map(::alertJson)) }
            "GET /v1/sos/*" -> 200 to sosJson(incident(me, parts[2]))
            "POST /v1/sos/*/ack" -> { parent(); 200 to sosJson(incident(me, parts[2]).also { it.viewed = true }) }
            "PUT /v1/push/devices" -> { parent().pushToken = text(body, "token", 1..4096); 204 to null }
            else -> throw Failure(404)
        }
    }

    private fun device(exchange: HttpExchange, role: String?): Device {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = synchronized(lock) { devices[token]?.takeIf { it.active } } ?: throw Failure(401)
        if (role != null && device.role != role) throw Failure(403)
        return device
    }

    private fun addDevice(family: Family, role: String, name: String): Device {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        return Device(nextId++, role, name, family, token).also { family.devices += it; devices[token] = it }
    }

    private fun member(device: Device) = JSONObject().put("device_id", device.id).put("role", device.role)
        .put("name", device.name).put("family_name", device.family.name)
        .put("parent_names", JSONArray(device.family.parents.map { it.name }))

    private fun preview(family: Family, childName: String) = JSONObject().put("family_name", family.name)
        .put("child_name", childName).put("parent_names", JSONArray(family.parents.map { it.name }))

    private fun createInvitation(family: Family, body: JSONObject): JSONObject {
        val name = text(body, "child_name", 1..80)
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in invitations)
        val expires = clock().plus(Duration.ofMinutes(10))
        invitations[code] = Invitation(code, family, name, expires)
        return JSONObject().put("code", code).put("expires_at", expires.toString())
    }

    /** A code is 6 digits, valid for 10 minutes and only once; any other code is refused with 400. */
    private fun invitation(body: JSONObject): Invitation {
        val code = body.getString("code")
        if (!code.matches(Regex("\\d{6}"))) throw Failure(422)
        val found = invitations[code] ?: throw Failure(400)
        if (!clock().isBefore(found.expires)) {
            invitations.remove(code)
            throw Failure(400)
        }
        return found
    }

    private fun join(body: JSONObject): JSONObject {
        val found = invitation(body)
        if (!body.optBoolean("consent")) throw Failure(422)
        invitations.remove(found.code)
        val child = addDevice(found.family, "child", found.childName)
        return preview(found.family, found.childName).put("child_token", child.token).put("device_id", child.id)
    }

    private fun familyChild(family: Family, id: String): Device =
        family.children.firstOrNull { it.id == id.toInt() } ?: throw Failure(404)

    private fun childJson(child: Device): JSONObject {
        val last = child.points.lastOrNull()
        return JSONObject().put("id", child.id).put("name", child.name)
            .put("last_position", last?.json)
            .put("stale", last == null || last.time.isBefore(clock().minusSeconds(300)))
    }

    private fun addPosition(child: Device, body: JSONObject) {
        val latitude = body.getDouble("latitude")
        val longitude = body.getDouble("longitude")
        val accuracy = body.getDouble("accuracy_m")
        val battery = if (body.isNull("battery_pct")) null else body.getInt("battery_pct")
        val time = Instant.parse(body.getString("recorded_at"))
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || accuracy !in 0.0..5_000.0 ||
            (battery != null && battery !in 0..100) || time.isAfter(clock().plusSeconds(120))
        ) throw Failure(422)
        if (child.points.lastOrNull()?.let { !time.isAfter(it.time) } == true) throw Failure(409)
        val point = JSONObject().put("latitude", latitude).put("longitude", longitude).put("accuracy_m", accuracy)
            .put("battery_pct", battery ?: JSONObject.NULL).put("recorded_at", time.toString())
        child.points += Point(point, time)
        for (zone in child.family.zones) {
            val inside = distanceMeters(latitude, longitude, zone.latitude, zone.longitude) <= zone.radius
            if (inside && child.insideZones.add(zone.id)) {
                addEvent(child.family, "zone_enter", "${child.name}: пришёл(а) в «${zone.name}»")
            } else if (!inside && child.insideZones.remove(zone.id)) {
                addEvent(child.family, "zone_exit", "${child.name}: ушёл(а) из «${zone.name}»")
            }
        }
    }

    private fun createZone(family: Family, body: JSONObject): Zone {
        val name = text(body, "name", 1..80)
        val latitude = body.getDouble("latitude")
        val longitude = body.getDouble("longitude")
        val radius = body.getInt("radius_m")
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || radius !in 100..5000) throw Failure(422)
        if (family.zones.any { it.name.equals(name, ignoreCase = true) }) throw Failure(409)
        return Zone(nextId++, name, latitude, longitude, radius).also { family.zones += it }
    }

    private fun addEvent(family: Family, kind: String, message: String) =
        Event(nextId++, kind, message, clock()).also { family.events += it }

    private fun eraseData(family: Family) {
        family.events.clear()
        family.devices.forEach { it.points.clear(); it.insideZones.clear() }
    }

    /** One incident per child and Idempotency-Key: a repeat is coalesced into the first. */
    private fun sos(child: Device, key: String?): Pair<Int, JSONObject> {
        if (key.isNullOrBlank() || key.length > 128) throw Failure(422)
        val family = child.family
        family.incidents.firstOrNull { it.child === child && it.key == key }?.let {
            return 200 to sosJson(it).put("coalesced", true)
        }
        val incident = Incident(UUID.randomUUID().toString(), child, key, clock(), ++sosSeq)
        family.incidents += incident
        addEvent(family, "sos", "${child.name}: SOS")
        lock.notifyAll()
        return 201 to sosJson(incident).put("coalesced", false)
    }

    private fun incident(me: Device, id: String): Incident =
        me.family.incidents.firstOrNull { it.id == id && (me.role == "parent" || it.child === me) } ?: throw Failure(404)

    private fun inbox(family: Family) = family.incidents.filter { !it.viewed }

    private fun sosJson(incident: Incident) = JSONObject().put("incident_id", incident.id)
        .put("status", if (incident.viewed) "parent_viewed" else "sent")

    private fun alertJson(incident: Incident) = JSONObject().put("incident_id", incident.id)
        .put("message", "${incident.child.name} просит о помощи").put("recorded_at", incident.time.toString())

    /**
     * Without a cursor: the waiting alerts at once. With one: the alerts after it, or none once the wait ends.
     * A cursor is 64 hex characters that this server handed out.
     */
    private fun waitForSos(parent: Device, query: String?): JSONObject = synchronized(lock) {
        val family = parent.family
        val raw = query?.takeIf { it.startsWith("cursor=") }?.removePrefix("cursor=")
        val since = raw?.let { cursors[it]?.takeIf { (owner, _) -> owner === family }?.second ?: throw Failure(400) }
        val alerts = if (since == null) {
            inbox(family)
        } else {
            val deadline = System.currentTimeMillis() + waitMillis
            while (family.incidents.none { it.seq > since } && System.currentTimeMillis() < deadline && parent.active) {
                lock.wait((deadline - System.currentTimeMillis()).coerceAtLeast(1))
            }
            if (!parent.active) throw Failure(401)
            family.incidents.filter { it.seq > since && !it.viewed }
        }
        val seq = family.incidents.maxOfOrNull { it.seq } ?: 0L
        val cursor = MessageDigest.getInstance("SHA-256").digest("${family.id}:$seq:${random.nextLong()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        cursors[cursor] = family to seq
        JSONObject().put("cursor", cursor).put("alerts", JSONArray(alerts.map(::alertJson)))
    }

    private fun zoneJson(zone: Zone) = JSONObject().put("id", zone.id).put("name", zone.name)
        .put("latitude", zone.latitude).put("longitude", zone.longitude).put("radius_m", zone.radius)

    private fun eventJson(event: Event) = JSONObject().put("id", event.id).put("kind", event.kind)
        .put("message", event.message).put("recorded_at", event.time.toString())

    private fun text(body: JSONObject, key: String, length: IntRange): String =
        body.getString(key).trim().takeIf { it.length in length } ?: throw Failure(422)

    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 12_742_000 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    companion object {
        /** The app's JVM trusts this keystore through javax.net.ssl.trustStore (pom.xml, README). */
        val keystorePassword: String = System.getProperty("familyserver.password", "family-server")

        fun defaultKeystore() = File(System.getProperty("familyserver.keystore", "target/family-server.p12"))

        /** A self-signed certificate for api.service.example, made on this machine at first start. */
        fun createKeystore(file: File) {
            file.absoluteFile.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=api.service.example", "-ext", "SAN=dns:api.service.example",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", keystorePassword,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }

        /** `FamilyServer --family NAME --parent NAME [--parent NAME] [--port N]`: serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).filter { it.size == 2 }
            val family = options.firstOrNull { it[0] == "--family" }?.get(1) ?: "Семья"
            val parents = options.filter { it[0] == "--parent" }.map { it[1] }.ifEmpty { listOf("Родитель") }
            val port = options.firstOrNull { it[0] == "--port" }?.get(1)?.toInt() ?: 443
            val server = FamilyServer()
            server.createFamily(family, *parents.toTypedArray()).zip(parents).forEach { (token, name) ->
                println("Parent token for $name ($family): $token")
            }
            server.start(port)
            println("Family server stand-in at https://api.service.example (127.0.0.1:$port)")
            Thread.currentThread().join()
        }
    }
}
