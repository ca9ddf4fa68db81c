package vip.medie.mplayer.ui.components

import vip.medie.mplayer.data.Channel

// Toggles the visibility of a single channel by its id.
internal class ChannelToggleAction(
    private val onToggleChannel: (String) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    /**
     * Passes only the channel's id, so the handler sees the same value for any two channels that
     * share an id.
     */
    override fun invoke() {
        onToggleChannel(channel.id)
    }
}
