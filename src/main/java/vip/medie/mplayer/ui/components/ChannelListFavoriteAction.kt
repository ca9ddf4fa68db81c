/*
 * Binds one channel to the favorite callback, giving the row a no-argument favorite action.
 */
package vip.medie.mplayer.ui.components

import vip.medie.mplayer.data.Channel

internal class ChannelListFavoriteAction(
    private val onFavorite: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onFavorite(channel)
    }
}
