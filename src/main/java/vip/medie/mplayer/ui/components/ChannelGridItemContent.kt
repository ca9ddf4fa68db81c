/*
 * Renders one lazy-grid slot as a ChannelCard and ties the shared callbacks to that slot's
 * channel.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import vip.medie.mplayer.data.Channel

internal class ChannelGridItemContent(
    private val items: List<Any>,
    private val isTv: Boolean,
    private val subtitleOf: (Channel) -> String?,
    private val onChannelClick: (Channel) -> Unit,
    private val onChannelLongClick: ((Channel) -> Unit)?,
    private val onFavorite: (Channel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not a Channel, so only
        // channel indices may be routed here.
        val channel = items[index] as Channel
        // Each action is keyed on both the callback and the channel, so it is rebuilt only when
        // one of them changes and recompositions otherwise pass the card the same instance.
        val onClick = remember(onChannelClick, channel) {
            ChannelGridClickAction(onChannelClick, channel)
        }
        // Built even when there is no long-click callback; the action then does nothing.
        val onLongClick = remember(onChannelLongClick, channel) {
            ChannelGridLongClickAction(onChannelLongClick, channel)
        }
        val onFavoriteClick = remember(onFavorite, channel) {
            ChannelGridFavoriteAction(onFavorite, channel)
        }

        ChannelCard(
            channel = channel,
            isTv = isTv,
            subtitle = subtitleOf(channel),
            onClick = onClick,
            onLongClick = onLongClick,
            onFavorite = onFavoriteClick
        )
    }
}
