package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vip.medie.mplayer.data.Channel

// Item content for the channel list: one visibility row per channel, labelled with its playlist name.
internal class VisibilityDialogChannelItem(
    private val items: List<Any?>,
    private val playlistNames: Map<String, String>,
    private val onToggleChannel: (Channel) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the item at this index is not a Channel.
        val ch = items[index] as Channel
        val name = playlistNames[ch.playlistId] ?: ""
        // Remembered per callback and channel, so the row keeps the same click lambda across
        // recompositions.
        ChannelVisibilityRow(ch, name, false, remember(onToggleChannel, ch) { { onToggleChannel(ch) } })
    }
}
