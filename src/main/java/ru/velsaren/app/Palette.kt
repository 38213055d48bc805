package ru.velsaren.app

import androidx.compose.ui.graphics.Color

// The palette of Theme.kt under the spelling the parent screens use.
internal val ink = Ink
internal val muted = Muted
internal val blue = Blue
internal val blueSoft = BlueSoft
internal val mint = Mint
internal val mintSoft = MintSoft
internal val red = Red
internal val redSoft = Color(0xFFFBE3E3)
