package ru.velsaren.app.live

/** Участник семьи. */
data class Member(
    val id: Int,
    val role: String,
    val name: String,
    val family: String,
    val parents: List<String>,
)
