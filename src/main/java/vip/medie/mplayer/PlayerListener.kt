/*
 * Mirrors ExoPlayer events into Compose state. Each playing change updates the playing flag, and
 * each media item transition refreshes live, seekable, duration and position from the player.
 */
package vip.medie.mplayer

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val isLiveState: MutableState<Boolean>,
    private val seekableState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val positionState: MutableLongState,
) : Player.Listener {
    override fun onIsPlayingChanged(playerIsPlaying: Boolean) {
        isPlayingState.value = playerIsPlaying
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        isLiveState.value = player.isCurrentMediaItemLive
        seekableState.value = player.isCurrentMediaItemSeekable
        // Duration is stored as the player reports it, unclamped, so it can be C.TIME_UNSET before
        // the length is known.
        durationState.longValue = player.duration
        // A negative position reading is stored as 0.
        positionState.longValue = player.currentPosition.coerceAtLeast(0L)
    }
}
