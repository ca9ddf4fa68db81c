/*
 * Gives the app a fixed dark Material 3 colour scheme and one accent colour per media kind.
 * MPlayerTheme wraps any composable content in MaterialTheme with that scheme, so screens read
 * these colours through MaterialTheme. Separately, accentFor maps each MediaKind to its accent.
 */
package vip.medie.mplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vip.medie.mplayer.data.MediaKind

/** Accent of live TV, also used by the guide's filter chip. */
val liveAccent = Color(0xFFE53935)
private val movieAccent = Color(0xFF1E88E5)
private val seriesAccent = Color(0xFF8E24AA)

/** One accent per kind, used on chips, badges and empty states. */
fun accentFor(kind: MediaKind): Color = when (kind) {
    MediaKind.LIVE -> liveAccent
    MediaKind.MOVIE -> movieAccent
    MediaKind.SERIES -> seriesAccent
}

/**
 * Only the roles listed here are set; every other role keeps darkColorScheme's own default.
 */
private val colors = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = Color(0xFF00263A),
    primaryContainer = Color(0xFF004D6E),
    onPrimaryContainer = Color(0xFFE1F5FE),
    background = Color(0xFF101418),
    onBackground = Color(0xFFE3E6EA),
    surface = Color(0xFF181D22),
    onSurface = Color(0xFFE3E6EA),
    surfaceVariant = Color(0xFF252C33),
    onSurfaceVariant = Color(0xFFB8C2CC),
)

@Composable
fun MPlayerTheme(content: @Composable () -> Unit) {
    // The scheme is the same whatever the system's light or dark setting is, because colors is a
    // fixed value.
    MaterialTheme(colorScheme = colors, content = content)
}
