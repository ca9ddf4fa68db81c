/*
 * Builds the search and browse view for the active playlist as a chain of memoized stages. The
 * visible channels are narrowed to the selected media kind, then to the selected group, and
 * finally matched against the typed query, which is debounced. Chip taps, the layout toggle and
 * the playlist picker write back through the view model, and the new UiState reruns only the
 * stages whose keys changed. Clicking a series that has a series id opens an episodes dialog
 * instead of starting playback.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.ui.components.BrowseFilterChip
import vip.medie.mplayer.ui.components.ChannelGrid
import vip.medie.mplayer.ui.components.ChannelList
import vip.medie.mplayer.ui.components.EmptyState
import vip.medie.mplayer.ui.components.PlaylistPicker
import vip.medie.mplayer.ui.components.SeriesEpisodesDialog
import vip.medie.mplayer.ui.theme.accentFor
import vip.medie.mplayer.vm.MainViewModel
import vip.medie.mplayer.vm.UiState

/**
 * Search surface for the active playlist. The text field filters the channels
 * left after the kind chips and group chips have narrowed the list.
 */
@Composable
fun SearchScreen(
    vm: MainViewModel,
    state: UiState,
    isTv: Boolean,
    onPlay: (Channel) -> Unit,
    onOpenPlaylists: () -> Unit,
) {
    // The query uses rememberSaveable, so it survives recreation. The open-dialog id on the next
    // line uses plain remember and is lost on recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var seriesDialog by remember { mutableStateOf<String?>(null) } // channel id
    val settings = state.settings
    val channels = state.channels
    val activeId = state.activePlaylistId
    val hiddenChannels = state.settings.hiddenChannels
    val hiddenGroups = state.settings.hiddenGroups
    val protectedChannels = state.settings.protectedChannels
    val protectedGroups = state.settings.protectedGroups
    val unlocked = state.unlockedProtected
    // The list is recomputed only when one of these keys changes. If visibleChannelsFor reads any
    // other part of state, a change to that part alone will not refresh this list.
    val visible = remember(channels, activeId, hiddenChannels, hiddenGroups, protectedChannels, protectedGroups, unlocked) {
        state.visibleChannelsFor(state.activePlaylistId)
    }
    // This is keyed on browseKind, so switching the kind chip recomputes the list without
    // recomputing visibility.
    val kindFiltered = remember(visible, state.browseKind) {
        visible.filter { it.kind == state.browseKind }
    }
    // Counts are taken before the group filter, so every group of the current kind keeps its chip.
    // For example, three live channels in "News" and one in "Sports" give {News=3, Sports=1}.
    val groupCounts = remember(kindFiltered) {
        kindFiltered.groupingBy { it.group }.eachCount()
    }
    // Groups use natural String ordering, which is case-sensitive, so uppercase names sort before
    // lowercase ones.
    val groupList = remember(groupCounts) { groupCounts.keys.sorted() }
    // If browseGroup names a group that the current kind does not contain, this is empty, and the
    // screen shows "No matches".
    val scopedChannels = remember(kindFiltered, state.browseGroup) {
        val g = state.browseGroup
        if (g != null) kindFiltered.filter { it.group == g } else kindFiltered
    }
    // A change to scopedChannels or query cancels the running producer and starts a new one. The
    // held value is not reset, so earlier results stay on screen until the new run assigns a
    // value. The initial null is seen only before the first run.
    val results by produceState<List<Channel>?>(null, scopedChannels, query) {
        if (query.isBlank()) {
            // Empty query shows the first 400 of the current scope.
            value = scopedChannels.take(400)
        } else {
            // Short debounce while typing, then filter off the main thread.
            delay(120)
            // A new keystroke during the 120 ms delay cancels this run before any filtering
            // happens, which is what makes the delay a debounce.
            value = withContext(Dispatchers.Default) {
                scopedChannels.asSequence()
                    .filter {
                        // This is a case-insensitive substring match on name or group. For
                        // example, "new" matches a channel named "News 24" and any channel in
                        // group "news". The sequence stops scanning once 400 matches are found.
                        it.name.contains(query, ignoreCase = true) ||
                        it.group.contains(query, ignoreCase = true)
                    }
                    .take(400).toList()
            }
        }
    }
    // Copying the delegated state into a local val lets the when below smart-cast it to a non-null
    // list.
    val shown = results

    Scaffold(topBar = {
        TopAppBar(
            title = { },
            actions = {
                IconButton(onClick = { vm.updateSettings(settings.copy(listMode = !settings.listMode)) }) {
                    // The icon and its description show the mode a tap switches to, not the
                    // current one. The tap saves a settings copy with listMode flipped.
                    Icon(
                        if (settings.listMode) Icons.Filled.GridView else Icons.AutoMirrored.Filled.ViewList,
                        contentDescription = if (settings.listMode) "Switch to grid" else "Switch to list",
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Selecting a playlist changes activePlaylistId, which rekeys the visible list and
                // every stage after it.
                PlaylistPicker(
                    playlists = state.playlists,
                    activeId = state.activePlaylistId,
                    onSelect = vm::setActivePlaylist,
                    onManage = onOpenPlaylists,
                    modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                )
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This when is an expression over MediaKind, so it must be exhaustive. A new enum
                // entry will not compile until it gets a label here.
                items(MediaKind.entries) { kind ->
                    val label = when (kind) {
                        MediaKind.LIVE -> "Live"
                        MediaKind.MOVIE -> "Movies"
                        MediaKind.SERIES -> "Series"
                    }
                    BrowseFilterChip(
                        label = label,
                        selected = kind == state.browseKind,
                        onClick = { vm.setBrowseKind(kind) },
                        selectedColor = accentFor(kind),
                    )
                }
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // Passing null clears the group filter, so scopedChannels becomes the whole
                    // kind-filtered list.
                    BrowseFilterChip(
                        label = "All groups",
                        selected = state.browseGroup == null,
                        onClick = { vm.setBrowseGroup(null) },
                        selectedColor = MaterialTheme.colorScheme.primary,
                    )
                }
                // Each group comes from groupCounts' keys, so the ?: 0 fallback is not reached for
                // these chips.
                items(groupList) { group ->
                    BrowseFilterChip(
                        label = "$group · ${groupCounts[group] ?: 0}",
                        selected = state.browseGroup == group,
                        onClick = { vm.setBrowseGroup(group) },
                        selectedColor = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true,
                placeholder = { Text("Channels, movies, shows, groups") },
                leadingIcon = {
                    Icon(Icons.Filled.Search, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                },
            )
            when {
                // This state is reached only before produceState's first run assigns a value.
                shown == null -> EmptyState("Searching…", "Looking through your library.")
                shown.isEmpty() -> EmptyState(
                    title = "No matches",
                    message = "Try a shorter search or sync the playlist.",
                )
                else -> {
                    // Only a series with a non-blank seriesId opens the dialog. A series without
                    // one is played directly, like live channels and movies.
                    val handleClick: (Channel) -> Unit = { ch ->
                        if (ch.kind == MediaKind.SERIES && ch.seriesId.isNotBlank()) {
                            seriesDialog = ch.id
                        } else {
                            onPlay(ch)
                        }
                    }
                    // Both layouts receive the same click, subtitle and favorite handlers, so
                    // switching modes changes only the presentation.
                    if (settings.listMode) {
                        ChannelList(
                            channels = shown,
                            isTv = isTv,
                            subtitleOf = { state.currentProgram(it)?.title },
                            onPlay = handleClick,
                            onToggleFavorite = { vm.toggleFavorite(it.id) },
                        )
                    } else {
                        ChannelGrid(
                            channels = shown,
                            isTv = isTv,
                            subtitleOf = { state.currentProgram(it)?.title },
                            onPlay = handleClick,
                            onToggleFavorite = { vm.toggleFavorite(it.id) },
                        )
                    }
                }
            }
        }
    }
    // The dialog's channel is looked up by id inside scopedChannels. If a kind, group or playlist
    // change drops that channel from scope, the dialog disappears while seriesDialog stays set. It
    // shows again if the channel comes back into scope.
    val seriesOpen = seriesDialog?.let { id -> scopedChannels.firstOrNull { it.id == id } }
    if (seriesOpen != null) {
        // The dialog is emitted after the Scaffold. Dismissing it clears the id, and playing from
        // it goes straight to onPlay.
        SeriesEpisodesDialog(
            vm = vm,
            channel = seriesOpen,
            onDismiss = { seriesDialog = null },
            onPlay = onPlay,
        )
    }
}
