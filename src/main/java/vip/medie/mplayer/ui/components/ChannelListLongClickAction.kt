/*
 * Binds one channel to an optional long-click callback; invoking does nothing when the callback is
 * null.
 */
package vip.medie.mplayer.ui.components

import vip.medie.mplayer.data.Channel

internal class ChannelListLongClickAction(
    private val onChannelLongClick: ((Channel) -> Unit)?,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onChannelLongClick?.invoke(channel)
    }
}
