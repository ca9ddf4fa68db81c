/*
 * Holds one immutable snapshot of player state: playlists, channels, settings, EPG listings keyed
 * by EPG id, and loading, sync and browse flags. Helpers derive views from it, filtering channels
 * by playlist, then by the hidden and protected sets in settings. EPG lookups read the system
 * clock, so one snapshot can give different results over time.
 */
package vip.medie.mplayer.vm

import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.EpgProgram
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.data.Playlist
import vip.medie.mplayer.data.Settings

data class UiState(
    val loading: Boolean = true,
    val playlists: List<Playlist> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val activePlaylistId: String? = null,
    val settings: Settings = Settings(),
    val epg: Map<String, List<EpgProgram>> = emptyMap(),
    val syncingId: String? = null,
    val epgLoading: Boolean = false,
    val browseKind: MediaKind = MediaKind.LIVE,
    val browseGroup: String? = null,
    val error: String? = null,
    // Protected content unlocked
    val unlockedProtected: Boolean = false
) {
    /**
     * Null when no id is set or no playlist matches; with duplicate ids the first in list order
     * wins.
     */
    val activePlaylist: Playlist? get() = playlists.find { it.id == activePlaylistId }

    fun channelsFor(playlistId: String?): List<Channel> {
        if (playlistId == null) return emptyList()
        return channels.filter { it.playlistId == playlistId }
    }

    fun isHidden(channel: Channel): Boolean =
        channel.id in settings.hiddenChannels || channel.group in settings.hiddenGroups

    fun isProtected(channel: Channel): Boolean =
        channel.id in settings.protectedChannels || channel.group in settings.protectedGroups

    /**
     * Hidden always wins: a hidden channel stays invisible even after protected content is
     * unlocked.
     */
    fun isChannelVisible(channel: Channel): Boolean =
        !isHidden(channel) && (!isProtected(channel) || unlockedProtected)

    fun visibleChannelsFor(playlistId: String?): List<Channel> {
        val all = channelsFor(playlistId)
        // Skips the per-channel filter when nothing is hidden and protection is either empty or
        // unlocked, since every channel would pass.
        if (settings.hiddenChannels.isEmpty() && settings.hiddenGroups.isEmpty() &&
            (unlockedProtected || (settings.protectedChannels.isEmpty() && settings.protectedGroups.isEmpty()))) return all
        return all.filter { isChannelVisible(it) }
    }

    fun currentProgram(channel: Channel): EpgProgram? {
        if (channel.epgId.isBlank()) return null
        val now = System.currentTimeMillis()
        // Start is inclusive and stop exclusive, so a 100–200 program matches now=100 but not
        // now=200.
        return epg[channel.epgId]?.firstOrNull { it.start <= now && now < it.stop }
    }

    fun nextProgram(channel: Channel): EpgProgram? {
        if (channel.epgId.isBlank()) return null
        val now = System.currentTimeMillis()
        // Takes the first future entry in list order, which is the soonest only if listings are
        // sorted by start.
        return epg[channel.epgId]?.firstOrNull { it.start > now }
    }

    fun programsFor(channel: Channel): List<EpgProgram> {
        if (channel.epgId.isBlank()) return emptyList()
        return epg[channel.epgId] ?: emptyList()
    }
}
