/*
 * Renders the lazy-list row at an index by casting that item to Playlist and handing it to
 * PlaylistCard, with active and syncing flags from UiState. Card callbacks either call
 * MainViewModel or write MutableState holders shared with the owning screen.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import vip.medie.mplayer.data.Playlist
import vip.medie.mplayer.vm.MainViewModel
import vip.medie.mplayer.vm.UiState

class PlaylistsScreenItemContent(private val items: List<Any?>, private val isTv: Boolean, private val state: UiState, private val vm: MainViewModel, private val editing: MutableState<Playlist?>, private val browseFreeSources: MutableState<Boolean>, private val showDialog: MutableState<Boolean>, private val deleting: MutableState<Playlist?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not a Playlist, null included, makes this cast throw, so items must
        // hold only playlists.
        val p = items[index] as Playlist
        PlaylistCard(playlist = p, isTv = isTv, isActive = p.id == state.activePlaylistId, isSyncing = state.syncingId == p.id, onSelect = { vm.setActivePlaylist(p.id) }, onSync = { vm.sync(p.id) }, onEdit = {
            editing.value = p
            browseFreeSources.value = false
            showDialog.value = true
        }, onDelete = { deleting.value = p })
    }
}
