package vip.medie.mplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.medie.mplayer.data.Channel

private val channelKey: (Any?) -> Any = { (it as Channel).id }

/** Channels as rows; [isTv] gives larger, D-pad friendly rows. */
@Composable
fun ChannelList(
    channels: List<Channel>,
    isTv: Boolean,
    subtitleOf: (Channel) -> String?,
    onPlay: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onLongPress: ((Channel) -> Unit)? = null,
) {
    val content = remember(channels, isTv, subtitleOf, onPlay, onLongPress, onToggleFavorite) {
        ChannelListItemContent(channels, isTv, subtitleOf, onPlay, onLongPress, onToggleFavorite)
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(
            channels.size,
            key = ChannelListKeyLookup(channelKey, channels),
            contentType = ChannelListContentTypeLookup(ChannelListNoContentType, channels),
        ) { index -> content(this, index) }
    }
}

/** Channels as cards in a grid; [isTv] gives wider cards. */
@Composable
fun ChannelGrid(
    channels: List<Channel>,
    isTv: Boolean,
    subtitleOf: (Channel) -> String?,
    onPlay: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onLongPress: ((Channel) -> Unit)? = null,
) {
    val content = remember(channels, isTv, subtitleOf, onPlay, onLongPress, onToggleFavorite) {
        ChannelGridItemContent(channels, isTv, subtitleOf, onPlay, onLongPress, onToggleFavorite)
    }
    LazyVerticalGrid(
        GridCells.Adaptive(if (isTv) 200.dp else 150.dp),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(
            channels.size,
            key = ChannelGridKeyLookup(channelKey, channels),
            contentType = ChannelGridContentTypeLookup(ChannelGridNoContentType, channels),
        ) { index -> content(this, index) }
    }
}
