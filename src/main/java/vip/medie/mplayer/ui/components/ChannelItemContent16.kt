/*
 * Renders one channel row of a lazy list: the channel at the index gets its playlist name and its
 * visibility from settings, and ChannelVisibilityRow receives both along with a remembered toggle
 * action.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.Settings

class ChannelItemContent16(
    private val channelList: List<Channel>,
    private val playlistNameMap: Map<String, String>,
    private val settingsRef: Settings,
    private val toggleHandler: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within channelList, or the lookup throws.
        val channel = channelList[index]
        // A channel whose playlist id is missing from the map gets an empty name.
        val playlistName = playlistNameMap[channel.playlistId] ?: ""
        val isVisible = !settingsRef.hiddenChannels.contains(channel.id)
        // Keyed on the handler and the channel, so recompositions reuse one action object.
        val onToggle = remember(toggleHandler, channel) { ChannelToggleAction(toggleHandler, channel) }
        ChannelVisibilityRow(
            channel,
            playlistName,
            isVisible,
            onToggle,
        )
    }
}
