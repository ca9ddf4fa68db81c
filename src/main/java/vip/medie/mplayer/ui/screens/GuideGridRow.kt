/*
 * Draws one EPG-grid row per lazy-list index, looking up the channel and its programmes and
 * passing them, with the shared time window and callbacks, to GuideChannelRow.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.vm.UiState

// Item content for the EPG grid: a channel row followed by a faint divider.
internal class GuideGridRow(
    private val items: List<Any?>,
    private val state: UiState,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val now: Long,
    private val onPlay: (Channel) -> Unit,
    private val onHideChannel: (Channel) -> Unit,
    private val onFavorite: (Channel) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the entry at this index is not a Channel, so items must hold only
        // channels.
        val ch = items[index] as Channel
        // Every row receives the same windowStart, windowEnd and now values.
        GuideChannelRow(
            ch,
            state.programsFor(ch),
            windowStart,
            windowEnd,
            now,
            onPlay,
            onHideChannel,
            onFavorite,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
    }
}
