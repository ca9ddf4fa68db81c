package vip.medie.mplayer.data

import kotlinx.serialization.Serializable

/**
 * Parameter order is fixed by the positional call in CatalogCache.readPlaylist.
 */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val type: PlaylistType,
    val url: String,
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    /** Time of the last successful sync in epoch millis; 0 = never synced. */
    val lastSync: Long = 0L,
    val channelCount: Int = 0,
)
