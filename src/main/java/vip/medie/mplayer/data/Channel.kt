/*
 * Holds one playlist entry as an immutable, serializable record that links back to its playlist
 * through playlistId.
 */
package vip.medie.mplayer.data

import kotlinx.serialization.Serializable

/**
 * Only id, playlistId and name must be present when decoding, while every other property takes its
 * default value if missing.
 */
@Serializable
data class Channel(
    val id: String,
    val playlistId: String,
    val name: String,
    val logo: String = "",
    val group: String = "General",
    val kind: MediaKind = MediaKind.LIVE,
    val url: String = "",
    val epgId: String = "",
    val seriesId: String = "",
    val containerExtension: String = "mp4",
    val userAgent: String = "",
    val referer: String = "",
    val favorite: Boolean = false,
)
