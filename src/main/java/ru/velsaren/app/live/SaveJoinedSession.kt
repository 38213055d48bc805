package ru.velsaren.app.live

/** Stores the session obtained by redeeming a child pairing code. */
internal suspend fun saveJoinedSession(store: SessionStore, server: String, joined: JoinedChild) {
    // Pairs the given server with the token and member returned by redeeming.
    store.save(Session(server, joined.token, joined.member))
}
