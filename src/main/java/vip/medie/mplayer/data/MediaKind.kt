package vip.medie.mplayer.data

import kotlinx.serialization.Serializable

/**
 * Constant names are serialized and also embedded in channel ids.
 */
@Serializable
enum class MediaKind { LIVE, MOVIE, SERIES }
