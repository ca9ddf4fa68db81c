/*
 * Binds one channel to a selection callback, so that invoking it selects that channel.
 */
package vip.medie.mplayer

import vip.medie.mplayer.data.Channel

internal class ChannelSelectAction(
    private val onSelect: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onSelect(channel)
    }
}
