/*
 * The serializable root of app state; every field has a default, so data with missing keys still
 * decodes.
 */
package vip.medie.mplayer.data

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val playlists: List<Playlist> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val settings: Settings = Settings(),
    val epg: Map<String, List<EpgProgram>> = emptyMap()
)
