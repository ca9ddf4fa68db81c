/*
 * Serializable guide entry that ties a titled time span to a channel id.
 */
package vip.medie.mplayer.data

import kotlinx.serialization.Serializable

@Serializable
data class EpgProgram(
    val channelId: String, val start: Long, val stop: Long,
    val title: String, val description: String = "",
)
