/*
 * Runs when a free source is picked: it writes that source's name and URL into the dialog's form
 * state and hides the free-source list.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.runtime.MutableState
import vip.medie.mplayer.data.PlaylistType

internal class PlaylistDialogSourceSelected(
    private val type: MutableState<PlaylistType>,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val showFreeSources: MutableState<Boolean>,
) : (FreePlaylistSource) -> Unit {
    override fun invoke(source: FreePlaylistSource) {
        // Sets the M3U type whatever type was chosen before.
        type.value = PlaylistType.M3U
        name.value = source.name
        url.value = source.url
        showFreeSources.value = false
    }
}
