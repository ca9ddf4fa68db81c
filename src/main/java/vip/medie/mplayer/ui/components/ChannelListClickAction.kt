/*
 * Binds one channel to the click callback, giving the row a no-argument action to call.
 */
package vip.medie.mplayer.ui.components

import vip.medie.mplayer.data.Channel

internal class ChannelListClickAction(
    private val onChannelClick: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel)
    }
}
