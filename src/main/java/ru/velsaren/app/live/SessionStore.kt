/*
 * Keeps the session and any pending SOS state in private SharedPreferences. Each entry is a JSON
 * object encrypted with AES-GCM under a key in the Android keystore, with the entry name bound as
 * associated data. load, save, loadSos and saveSos go through read and write, which fetch the key
 * or create it on first use. Saving a session with a different token drops the stored SOS entry. A
 * stored session that cannot be decrypted, parsed or validated clears both entries.
 */
package ru.velsaren.app.live

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("velsaren_session", Context.MODE_PRIVATE)

    /**
     * Only token and role are removed from velsaren_live; they are not migrated into the new store.
     */
    init {
        context.getSharedPreferences("velsaren_live", Context.MODE_PRIVATE).let { legacy ->
            if (legacy.contains("token")) {
                legacy.edit()
                    .remove("token")
                    .remove("role")
                    .apply()
            }
        }
    }

    /**
     * load compares each stored origin with this value and drops the session on any mismatch.
     */
    val defaultOrigin = "https://api.service.example"

    data class SavedSos(val pendingKey: String? = null, val incident: SosStatus? = null)

    /**
     * Any exception from decryption, JSON parsing or serverOrigin's require clears both entries
     * and returns null, so a damaged entry is removed instead of failing on every call.
     */
    fun load(): Session? = try {
        val value = read("session") ?: return null
        val origin = serverOrigin(value.getString("origin"), allowLocalHttp = false)
        if (origin != defaultOrigin) {
            // Sessions stored for another server are discarded.
            clear()
            return null
        }
        Session(
            origin = origin,
            token = value.getString("token"),
            member = value.getJSONObject("member").toMember()
        )
    } catch (e: Exception) {
        clear()
        null
    }

    fun save(session: Session) {
        val value = JSONObject()
            .put("origin", session.origin)
            .put("token", session.token)
            .put("member", session.member.toJson())
        val edit = prefs.edit()
        // load decrypts the current session and may clear it first; if no session is stored or its
        // token differs, the SOS entry is removed in the same commit as the new session.
        if (load()?.token != session.token) edit.remove("sos")
        write("session", value, edit)
    }

    /**
     * A missing or blank key or incident_id becomes null, and viewed defaults to false; a read
     * failure yields an empty SavedSos and leaves the store unchanged.
     */
    fun loadSos(): SavedSos = try {
        val value = read("sos")
        SavedSos(
            pendingKey = value?.optString("key")?.ifBlank { null },
            incident = value
                ?.optString("incident_id")
                ?.ifBlank { null }
                ?.let { SosStatus(it, value.optBoolean("viewed")) }
        )
    } catch (e: Exception) {
        SavedSos()
    }

    /**
     * org.json drops a key whose value is null, so absent fields are omitted and loadSos reads
     * them back as null.
     */
    fun saveSos(value: SavedSos) {
        write(
            "sos",
            JSONObject()
                .put("key", value.pendingKey)
                .put("incident_id", value.incident?.incidentId)
                .put("viewed", value.incident?.viewed),
            prefs.edit()
        )
    }

    fun clear() {
        prefs.edit()
            .remove("session")
            .remove("sos")
            .apply()
    }

    fun observeSessionChanges(onChange: () -> Unit): AutoCloseable {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "session") onChange()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return AutoCloseable { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    private fun read(field: String): JSONObject? {
        val encoded = prefs.getString(field, null) ?: return null
        val data = Base64.decode(encoded, Base64.NO_WRAP)
        // The first 12 bytes are the IV that write prepended; the rest is ciphertext plus a
        // 128-bit tag, and doFinal throws if the tag or the field name does not match.
        val iv = data.copyOfRange(0, 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        cipher.updateAAD(field.toByteArray(Charsets.UTF_8))
        val clear = cipher.doFinal(data, 12, data.size - 12)
        return JSONObject(String(clear, Charsets.UTF_8))
    }

    private fun write(field: String, value: JSONObject, edit: SharedPreferences.Editor) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher creates a fresh one for each write; it is read from
        // cipher.iv and stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(field.toByteArray(Charsets.UTF_8))
        val encrypted = cipher.iv + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        // commit writes synchronously; a false result throws IllegalStateException, so callers
        // never assume the value was stored.
        check(edit.putString(field, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit()) {
            "Не удалось сохранить данные на телефоне"
        }
    }

    private fun key(): SecretKey {
        // The lock lives in the companion and is shared by all instances, so concurrent calls in
        // this process cannot each generate a key under the same alias.
        synchronized(keyLock) {
            val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keys.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            return generator.generateKey()
        }
    }

    private companion object {
        const val KEY_ALIAS = "velsaren.session.aes.v1"
        val keyLock = Any()
    }
}
