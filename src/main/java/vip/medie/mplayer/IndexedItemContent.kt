/*
 * Draws one lazy-list channel row by index. It looks up the row's playlist name, current
 * programme, and selected and current flags, then passes them to ChannelPanelRow.
 */
package vip.medie.mplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.EpgProgram

internal class IndexedItemContent(
    private val items: List<Channel>,
    private val playlistNames: Map<String, String>,
    private val programFor: (Channel) -> EpgProgram?,
    private val currentChannel: Channel?,
    private val onSelect: (Channel) -> Unit,
    private val selectedIndexState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val channel = items[index]
        // A channel whose playlistId has no entry in playlistNames gets an empty name, not null.
        val playlistName = playlistNames[channel.playlistId].orEmpty()
        val program = programFor(channel)
        // Reading selectedIndexState here makes the row recompose when the selection moves.
        val selected = index == selectedIndexState.value
        val current = channel.id == currentChannel?.id
        // The same click action is kept across recompositions until onSelect or channel changes.
        val onSelectChannel = remember(onSelect, channel) { ChannelSelectAction(onSelect, channel) }
        ChannelPanelRow(
            channel = channel,
            playlistName = playlistName,
            program = program,
            selected = selected,
            current = current,
            onClick = onSelectChannel
        )
    }
}
