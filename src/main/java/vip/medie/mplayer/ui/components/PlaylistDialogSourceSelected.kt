package vip.medie.mplayer.ui.components

import androidx.compose.runtime.MutableState
import vip.medie.mplayer.data.PlaylistType

internal class PlaylistDialogSourceSelected(
    private val typeDelegate: MutableState<PlaylistType>,
    private val nameDelegate: MutableState<String>,
    private val urlDelegate: MutableState<String>,
    private val showFreeSourcesDelegate: MutableState<Boolean>,
) : (FreePlaylistSource) -> Unit {
    /**
     * Any picked free source is treated as M3U; its name and url fill the form, then the source
     * list closes.
     */
    override fun invoke(source: FreePlaylistSource) {
        typeDelegate.value = PlaylistType.M3U
        nameDelegate.value = source.name
        urlDelegate.value = source.url
        showFreeSourcesDelegate.value = false
    }
}
