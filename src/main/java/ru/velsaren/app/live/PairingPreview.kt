package ru.velsaren.app.live

/** Превью сопряжения: семья, ребёнок и его родители. */
data class PairingPreview(
    val family: String,
    val child: String,
    val parents: List<String>,
)
