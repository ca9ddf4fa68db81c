/*
 * Bundles a channel with a season, a number and a title into one comparable value.
 */
package vip.medie.mplayer.ui.components

import vip.medie.mplayer.data.Channel

internal data class EpisodeEntry(
    val channel: Channel,
    val season: Int,
    val number: Int,
    val title: String,
)
