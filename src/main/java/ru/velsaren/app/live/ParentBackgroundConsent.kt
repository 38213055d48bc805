/*
 * Stores a parent's background opt-in as a SHA-256 scope of origin and token under one key, so
 * consent binds to that session and reads as disabled after a new token or origin.
 */
package ru.velsaren.app.live

import android.content.Context
import android.content.SharedPreferences

internal class ParentBackgroundConsent(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("velsaren_parent_background", Context.MODE_PRIVATE)

    fun enabled(session: Session): Boolean =
        session.member.role == "parent" &&
            prefs.getString("scope", null) == parentBackgroundScope(session.origin, session.token)

    fun enable(session: Session): Boolean =
        prefs.edit()
            .putString("scope", parentBackgroundScope(session.origin, session.token))
            .commit()

    fun disable(session: Session) {
        // Removes the key only when it belongs to this session, so another session's consent is
        // kept.
        if (enabled(session)) prefs.edit().remove("scope").commit()
    }
}
