package vip.medie.mplayer.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.ui.theme.accentFor

/** One channel as a list row: logo, name, subtitle and the favorite heart. */
@Composable
fun ChannelRow(
    channel: Channel,
    isTv: Boolean,
    subtitle: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onFavorite: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().channelSurface(onClick, onLongClick).padding(if (isTv) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ChannelLogo(channel, Modifier.size(if (isTv) 56.dp else 44.dp))
        ChannelText(channel, subtitle, Modifier.weight(1f))
        FavoriteButton(channel, onFavorite)
    }
}

/** One channel as a grid card: logo on top, then name, subtitle and the favorite heart. */
@Composable
fun ChannelCard(
    channel: Channel,
    isTv: Boolean,
    subtitle: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onFavorite: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().channelSurface(onClick, onLongClick).padding(if (isTv) 10.dp else 8.dp)) {
        ChannelLogo(channel, Modifier.fillMaxWidth().aspectRatio(if (channel.kind == MediaKind.LIVE) 16f / 9f else 2f / 3f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelText(channel, subtitle, Modifier.weight(1f).padding(top = 6.dp))
            FavoriteButton(channel, onFavorite)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
/** Rounded surface that clicks, long-clicks and shows a ring while it has D-pad focus. */
@Composable
private fun Modifier.channelSurface(onClick: () -> Unit, onLongClick: () -> Unit): Modifier {
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    return clip(shape)
        .background(if (focused) scheme.primary.copy(alpha = 0.18f) else scheme.surfaceVariant.copy(alpha = 0.35f))
        .border(if (focused) 2.dp else 0.dp, if (focused) scheme.primary else scheme.surfaceVariant, shape)
        .onFocusChanged { focused = it.isFocused }
        .combinedClickable(onLongClick = onLongClick, onClick = onClick)
}

/** The logo through coil over a plain kind icon, which stays visible when there is no logo or it fails. */
@Composable
private fun ChannelLogo(channel: Channel, modifier: Modifier, corner: Dp = 8.dp) {
    val accent = accentFor(channel.kind)
    Box(modifier.clip(RoundedCornerShape(corner)).background(accent.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
        Icon(
            when (channel.kind) {
                MediaKind.LIVE -> Icons.Filled.LiveTv
                MediaKind.MOVIE -> Icons.Filled.Movie
                MediaKind.SERIES -> Icons.Filled.Tv
            },
            contentDescription = null,
            tint = accent,
        )
        if (channel.logo.isNotBlank()) {
            AsyncImage(channel.logo, channel.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}

@Composable
private fun ChannelText(channel: Channel, subtitle: String?, modifier: Modifier) {
    Column(modifier) {
        Text(channel.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The heart of a channel, filled while it is a favorite. */
@Composable
internal fun FavoriteButton(channel: Channel, onFavorite: () -> Unit) {
    IconButton(onClick = onFavorite) {
        Icon(
            if (channel.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (channel.favorite) "Remove from favorites" else "Add to favorites",
            tint = if (channel.favorite) accentFor(MediaKind.LIVE) else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
