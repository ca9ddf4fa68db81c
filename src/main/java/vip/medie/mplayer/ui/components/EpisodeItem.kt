/*
 * Draws the episode at a list position as an EpisodeRow, wiring focus and a click that dismisses
 * and then plays the episode's channel.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import vip.medie.mplayer.data.Channel

@Composable
private fun EpisodeItem(
    scope: LazyItemScope,
    index: Int,
    items: List<EpisodeEntry>,
    activeSeason: Int?,
    visible: List<EpisodeEntry>,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
    onPlay: (Channel) -> Unit,
) {
    val entry = items[index]
    // The season is shown only when there is no active season, and only a row equal to the first
    // visible entry takes the focus requester.
    EpisodeRow(
        entry = entry,
        showSeason = activeSeason == null,
        modifier = if (entry == visible.firstOrNull()) Modifier.focusRequester(focusRequester) else Modifier,
        onClick = remember(onDismiss, onPlay, entry) { EpisodePlayAction(onDismiss, onPlay, entry) },
    )
}
