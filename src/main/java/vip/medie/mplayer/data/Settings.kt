package vip.medie.mplayer.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization fills any field missing from stored data
 * with that default instead of failing to decode.
 */
@Serializable
data class Settings(
    val userAgent: String =
        "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36",
    val bufferMs: Int = 1500,
    val loadEpgOnSync: Boolean = false,
    val activePlaylistId: String = "",
    /** true = list mode as default player mode */
    val listMode: Boolean = true,
    val hiddenGroups: Set<String> = emptySet(),
    val pinnedGroups: Set<String> = emptySet(),
    val hiddenChannels: Set<String> = emptySet(),
    // Hash of the optional PIN guarding protected channels and groups; empty = no PIN.
    val channelPinHash: String = "",
    val protectedChannels: Set<String> = emptySet(),
    val protectedGroups: Set<String> = emptySet()
)
