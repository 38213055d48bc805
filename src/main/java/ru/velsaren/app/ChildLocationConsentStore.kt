/*
 * Keeps the child's location choice in private shared preferences, next to the session scope hash.
 * A different origin or token therefore reads as UNDECIDED, and sessions whose member role is not
 * "child" never read or write a choice.
 */
package ru.velsaren.app

import android.content.Context
import ru.velsaren.app.live.Session

internal class ChildLocationConsentStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        "velsaren_child_location_consent",
        Context.MODE_PRIVATE,
    )

    fun read(session: Session): ChildLocationChoice {
        if (session.member.role != "child") return ChildLocationChoice.UNDECIDED
        // A choice saved under another session's scope is ignored.
        if (preferences.getString("scope", null) != session.scope()) {
            return ChildLocationChoice.UNDECIDED
        }
        val name = preferences.getString("choice", null)
        // A missing or unknown name falls back to UNDECIDED.
        return ChildLocationChoice.entries.firstOrNull { it.name == name }
            ?: ChildLocationChoice.UNDECIDED
    }

    fun write(session: Session, choice: ChildLocationChoice): Boolean {
        if (session.member.role != "child") return false
        // Scope and choice go in one synchronous commit, which returns whether the write
        // succeeded.
        return preferences.edit()
            .putString("scope", session.scope())
            .putString("choice", choice.name)
            .commit()
    }

    private fun Session.scope(): String = childLocationConsentScope(origin, token)
}
