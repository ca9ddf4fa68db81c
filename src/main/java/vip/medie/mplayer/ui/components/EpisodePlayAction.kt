/*
 * An episode click handler that runs the dismiss callback first, then plays the entry's channel.
 */
package vip.medie.mplayer.ui.components

import vip.medie.mplayer.data.Channel

internal class EpisodePlayAction(
    private val onDismiss: () -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val entry: EpisodeEntry,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onPlay(entry.channel)
    }
}
