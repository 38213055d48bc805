/*
 * Defines the app's colour constants, a light Material theme built from them, and small
 * composables shared by all screens. ScreenTitle and its alias Header lay out a title row with
 * trailing actions. Feedback shows loading, sync error and the last action's message from
 * FamilyUi. IconTile and RoundAvatar draw the rounded icon tiles and letter circles. formatTime
 * renders an Instant in the phone's time zone with Russian month names, and every screen uses it
 * for timestamps.
 */
package ru.velsaren.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.velsaren.app.live.FamilyUi

val Ink = Color(0xFF17243A)
val Muted = Color(0xFF596579)
val Blue = Color(0xFF2878F0)
val BlueSoft = Color(0xFFE3EEFD)
val Mint = Color(0xFF248261)
val MintSoft = Color(0xFFDDF3EA)
val Red = Color(0xFFC62F2F)

/**
 * Only the listed colours are set, and the rest of the light scheme keeps Material's defaults.
 */
@Composable
fun RyadomTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Blue,
        secondary = Mint,
        error = Red,
        background = Color(0xFFF5F8FC),
        surface = Color.White,
        onBackground = Ink,
        onSurface = Ink,
    ),
    content = content,
)

/** A screen's title with its actions at the end of the row. */
@Composable
internal fun ScreenTitle(title: String, content: @Composable RowScope.() -> Unit = {}) {
    // The title takes weight 1f, so the actions are pushed to the row's end and a long title
    // shrinks instead of the actions.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Same layout as ScreenTitle under a second name.
 */
@Composable
internal fun Header(title: String, actions: @Composable RowScope.() -> Unit = {}) = ScreenTitle(title, actions)

/** Loading, the last sync error and the last action's result, in that order. */
@Composable
internal fun Feedback(state: FamilyUi) {
    // Each of the three parts appears only when its value is set. With nothing loading and both
    // texts null, nothing is drawn.
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    state.syncError?.let { Text(it, color = Red) }
    state.message?.let { Text(it, color = Ink) }
}

@Composable
internal fun IconTile(icon: ImageVector, bg: Color, tint: Color, size: Dp = 46.dp, corner: Dp = 14.dp) {
    // The icon is drawn at 55% of the tile, so a 46 dp tile holds an icon of about 25 dp.
    Box(Modifier.size(size).clip(RoundedCornerShape(corner)).background(bg), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size * 0.55f))
    }
}

/** A circle with the name's first letter; warm is the child's own colour. */
@Composable
internal fun RoundAvatar(name: String, size: Dp = 44.dp, warm: Boolean = false) {
    Box(
        Modifier.size(size).clip(CircleShape).background(if (warm) Color(0xFFFFE1C7) else BlueSoft),
        contentAlignment = Alignment.Center,
    ) {
        // An empty or blank name gives an empty letter. The text size is 42% of the circle, so 44
        // dp gives about 18.5 sp and 72 dp about 30.2 sp.
        Text(
            name.trim().take(1).uppercase(),
            color = if (warm) Color(0xFF8A4B12) else Blue,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 6.dp), color = Muted, fontWeight = FontWeight.SemiBold)
}

/**
 * One formatter serves all calls. DateTimeFormatter is immutable, and its Russian locale supplies
 * the month names.
 */
private val timeFormat = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru"))

/** Local date and time of the phone's zone, for example «5 мая, 14:03». */
internal fun formatTime(time: Instant): String = timeFormat.format(time.atZone(ZoneId.systemDefault()))

