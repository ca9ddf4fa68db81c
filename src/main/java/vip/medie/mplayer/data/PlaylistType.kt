/*
 * Enumerates the two playlist source kinds, marked @Serializable for kotlinx serialization.
 */
package vip.medie.mplayer.data

import kotlinx.serialization.Serializable

@Serializable enum class PlaylistType { M3U, XTREAM }
