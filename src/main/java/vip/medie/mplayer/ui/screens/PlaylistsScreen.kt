/*
 * Manages playlists. PlaylistsScreen holds four state values: the playlist being edited, the
 * free-sources flag, dialog visibility and the pending delete. The top-bar buttons, the empty
 * state, the list items and the two dialogs below the Scaffold all read or set this same state.
 * PlaylistCard draws one playlist with its active, focus and sync status, and hands each button
 * press back to the caller through its callbacks.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import vip.medie.mplayer.data.Playlist
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.ui.components.EmptyState
import vip.medie.mplayer.ui.components.PlaylistDialog
import vip.medie.mplayer.ui.components.formatCount
import vip.medie.mplayer.vm.MainViewModel
import vip.medie.mplayer.vm.UiState

@Composable
fun PlaylistsScreen(vm: MainViewModel, state: UiState, isTv: Boolean, onBack: () -> Unit) {
    // This is null when the dialog adds a new playlist, and holds the playlist when it edits one.
    val editing = remember { mutableStateOf<Playlist?>(null) }
    // Records which top-bar button opened the dialog, and is passed to PlaylistDialog.
    val browseFreeSources = remember { mutableStateOf(false) }
    val showDialog = remember { mutableStateOf(false) }
    // This is non-null while the delete confirmation is open for that playlist.
    val deleting = remember { mutableStateOf<Playlist?>(null) }
    // Clears `editing` first, so an add never opens with a previously edited playlist still
    // loaded.
    val openAdd: (Boolean) -> Unit = { free ->
        editing.value = null
        browseFreeSources.value = free
        showDialog.value = true
    }

    // The free-sources button opens the dialog with the flag set, and the add button opens it with
    // the flag cleared.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Manage Playlists") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            actions = {
                IconButton(onClick = { openAdd(true) }) { Icon(Icons.Filled.Public, "Free sources") }
                IconButton(onClick = { openAdd(false) }) { Icon(Icons.Filled.Add, "Add playlist") }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { padding ->
        if (state.playlists.isEmpty()) {
            // Shown only when there are no playlists at all. Its action opens the dialog the same
            // way the add button does.
            EmptyState(
                title = "No playlists yet",
                message = "Add an M3U URL or an Xtream account, or pick one of the free sources.",
                modifier = Modifier.padding(padding),
                actionLabel = "Add playlist",
                onAction = { openAdd(false) },
            )
        } else {
            // Captures the list once, so the count, keys and content all read the same snapshot.
            val items = state.playlists
            // Built on each composition with every state holder, so list items can open the same
            // dialogs as the top bar.
            val content = PlaylistsScreenItemContent(items, isTv, state, vm, editing, browseFreeSources, showDialog, deleting)
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys come from playlist ids, which must be unique for the lazy list. Every item
                // has the same null content type.
                items(
                    items.size,
                    key = PlaylistsScreenItemKey({ (it as Playlist).id }, items),
                    contentType = PlaylistsScreenItemContentType(PlaylistsScreenItemNoContentType, items),
                ) { i -> content(this, i) }
            }
        }
    }

    // Drawn after the Scaffold so it appears over the list. Dismissing it resets both the
    // visibility and `editing`.
    if (showDialog.value) {
        PlaylistDialog(vm, editing.value, browseFreeSources.value, onDismiss = {
            showDialog.value = false
            editing.value = null
        })
    }
    // Delete calls deletePlaylist with the id and then closes the dialog. Outside tap and Cancel
    // only close it.
    deleting.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete playlist?") },
            text = { Text("\"${p.name}\" and its channels will be removed.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deletePlaylist(p.id)
                    deleting.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * One selectable playlist row. Tapping the card calls onSelect, and the sync, edit and delete
 * icons call their own callbacks.
 */
@Composable
fun PlaylistCard(
    playlist: Playlist,
    isTv: Boolean,
    isActive: Boolean,
    isSyncing: Boolean,
    onSelect: () -> Unit,
    onSync: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Tracks focus so TV remote navigation shows which card is current.
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    // Any type other than XTREAM is shown with the live TV icon and the "M3U" label.
    val xtream = playlist.type == PlaylistType.XTREAM
    // Active cards get a 12% primary tint. The border turns primary and 2 dp wide on focus.
    // onFocusChanged comes before clickable so it sees the clickable's focus, and padding comes
    // after so the padded area is also tappable.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isActive) scheme.primary.copy(alpha = 0.12f) else scheme.surfaceVariant.copy(alpha = 0.35f))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused || isActive) scheme.primary else scheme.outline.copy(alpha = 0.6f),
                shape = RoundedCornerShape(12.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onSelect)
            .padding(if (isTv) 18.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is decorative, with no description, because the type is also written in the
        // text beside it.
        Icon(if (xtream) Icons.Filled.VideoLibrary else Icons.Filled.LiveTv, null, tint = scheme.primary)
        Column(Modifier.weight(1f)) {
            Text(
                playlist.name,
                color = if (isActive) scheme.primary else scheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Builds a line such as "1.2K channels · Xtream", with formatCount shaping the number.
            Text(
                "${formatCount(playlist.channelCount)} channels · ${if (xtream) "Xtream" else "M3U"}",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Syncing wins over the stored time. A lastSync of 0 means never synced, and anything
            // else is shown as a short date and time in the default locale.
            Text(
                when {
                    isSyncing -> "Syncing…"
                    playlist.lastSync == 0L -> "Never synced"
                    else -> "Synced " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(playlist.lastSync))
                },
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Shown only on the active playlist, next to its primary-colored name.
        if (isActive) Icon(Icons.Filled.Check, "Active playlist", tint = scheme.primary)
        // While syncing, the spinner takes the sync button's place, so this card cannot start a
        // second sync.
        if (isSyncing) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        else IconButton(onClick = onSync) { Icon(Icons.Filled.Sync, "Sync playlist") }
        // Edit and delete stay available even during a sync.
        IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "Edit playlist") }
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "Delete playlist") }
    }
}
