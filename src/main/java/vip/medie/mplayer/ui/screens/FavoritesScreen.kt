/*
 * Shows the user's favorited items on one screen, with a tab per media kind. The filter first
 * drops items that are hidden, or protected while still locked, then keeps the chosen kind, and
 * counts per kind label the chips. The live tab uses the guide panel. Movies and series use a list
 * or a grid, picked by the stored listMode setting. A series with a series id opens an episode
 * dialog, tracked by a local id. Favorite toggles and the layout switch go through the view model,
 * and the screen redraws from the new state it sends back.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.ui.components.BrowseFilterChip
import vip.medie.mplayer.ui.components.ChannelGrid
import vip.medie.mplayer.ui.components.ChannelList
import vip.medie.mplayer.ui.components.EmptyState
import vip.medie.mplayer.ui.components.SeriesEpisodesDialog
import vip.medie.mplayer.ui.theme.accentFor
import vip.medie.mplayer.vm.MainViewModel
import vip.medie.mplayer.vm.UiState

/** Saved channels, movies and series, with one tab per kind. */
@Composable
fun FavoritesScreen(
    vm: MainViewModel, state: UiState, isTv: Boolean,
    onPlay: (Channel) -> Unit,
    onPlayFavorite: (Channel, List<Channel>) -> Unit,
) {
    // Id of the series whose episode dialog is open, or null when no dialog is shown. It is
    // matched against the channel list on every recomposition at the openSeriesChannel lookup.
    var seriesEpisodesFor by remember { mutableStateOf<String?>(null) }
    // The selected tab is held with plain remember, so it starts again at LIVE whenever the screen
    // leaves and re-enters composition.
    var favoritesKind by remember { mutableStateOf(MediaKind.LIVE) }

    // The keys list every state input the filter reads, so the list is rebuilt only when one of
    // them changes. A new filter condition needs its own key here, or the list goes stale.
    val favorites = remember(
        state.channels, state.settings.hiddenChannels, state.settings.hiddenGroups,
        state.settings.protectedChannels, state.settings.protectedGroups, state.unlockedProtected,
    ) {
        // For example, a favorite in a protected group shows only while unlockedProtected is true.
        // A favorite that is hidden, by id or by group, never shows, even when unlocked.
        state.channels.filter { ch ->
            ch.favorite
                && ch.id !in state.settings.hiddenChannels
                && ch.group !in state.settings.hiddenGroups
                && (state.unlockedProtected
                    || (ch.id !in state.settings.protectedChannels
                        && ch.group !in state.settings.protectedGroups))
        }
    }
    val listForKind = remember(favorites, favoritesKind) {
        favorites.filter { it.kind == favoritesKind }
    }
    // Counts come from the same filtered list as the tabs, so each chip's number matches the
    // length of that tab's list. A kind with no favorites maps to 0.
    val countsByKind = remember(favorites) {
        MediaKind.entries.associateWith { k -> favorites.count { it.kind == k } }
    }
    // This searches all channels, not just favorites, so an open dialog stays up if the series is
    // unfavorited while it is showing.
    val openSeriesChannel = state.channels.firstOrNull { it.id == seriesEpisodesFor }

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text("Favorites · ${favoritesKindLabel(favoritesKind)} (${listForKind.size})")
            },
            actions = {
                if (favoritesKind != MediaKind.LIVE) {
                    // This flips the stored setting, which picks grid or list for the movie and
                    // series tabs. The isTv parameter is only passed through to the child
                    // views.
                    IconButton(onClick = {
                        vm.updateSettings(state.settings.copy(listMode = !state.settings.listMode))
                    }) {
                        // The icon and its description name the mode the button switches to, not
                        // the current one.
                        Icon(
                            if (state.settings.listMode) Icons.Filled.GridView else Icons.AutoMirrored.Filled.ViewList,
                            contentDescription = if (state.settings.listMode) "Switch to grid" else "Switch to list",
                        )
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip is drawn for each MediaKind entry, in declaration order. Every entry is
                // a key in countsByKind, so the fallback to 0 only satisfies the nullable map
                // lookup.
                MediaKind.entries.forEach { kind ->
                    val count = countsByKind[kind] ?: 0
                    BrowseFilterChip(
                        label = "${favoritesKindLabel(kind)} · $count",
                        selected = favoritesKind == kind,
                        onClick = { favoritesKind = kind },
                        selectedColor = accentFor(kind),
                    )
                }
            }
            // Only the selected kind is checked, so this message can show while other tabs still
            // hold items.
            if (listForKind.isEmpty()) {
                EmptyState(
                    title = noFavoritesMessage(favoritesKind),
                    message = "Use the heart on a live channel, movie, or series to save it here. " +
                        "Each type has its own tab above.",
                )
            } else if (favoritesKind == MediaKind.LIVE) {
                // Live playback passes the whole live favorites list along with the chosen channel
                // to onPlayFavorite. Movies and series instead go to onPlay with the channel
                // alone.
                LiveGuidePanel(
                    channels = listForKind,
                    state = state,
                    wide = isTv,
                    onPlay = { ch -> onPlayFavorite(ch, listForKind) },
                    onToggleFavorite = { vm.toggleFavorite(it.id) },
                )
            } else {
                // Series with a series id open the episode picker instead of playing directly.
                val onFavoriteSelect: (Channel) -> Unit = { ch ->
                    if (ch.kind == MediaKind.SERIES && !ch.seriesId.isNullOrBlank()) {
                        seriesEpisodesFor = ch.id
                    } else {
                        onPlay(ch)
                    }
                }
                // Series get a fixed hint. Other items show the title of their current program, or
                // no subtitle when currentProgram returns null.
                val favoriteSubtitle: (Channel) -> String? = { ch ->
                    when {
                        ch.kind == MediaKind.SERIES -> "OK for episodes"
                        else -> state.currentProgram(ch)?.title
                    }
                }
                if (state.settings.listMode) {
                    ChannelList(
                        channels = listForKind,
                        isTv,
                        subtitleOf = favoriteSubtitle,
                        onPlay = onFavoriteSelect,
                        onToggleFavorite = { vm.toggleFavorite(it.id) },
                    )
                } else {
                    ChannelGrid(
                        channels = listForKind,
                        isTv,
                        subtitleOf = favoriteSubtitle,
                        onPlay = onFavoriteSelect,
                        onToggleFavorite = { vm.toggleFavorite(it.id) },
                    )
                }
            }
        }
    }
    // The dialog sits outside the Scaffold, so it draws over the whole screen. Dismissing it
    // clears the id, which closes it on the next recomposition, and episodes are played through
    // the same onPlay.
    openSeriesChannel?.let { channel ->
        SeriesEpisodesDialog(
            vm = vm,
            channel = channel,
            onDismiss = { seriesEpisodesFor = null },
            onPlay = onPlay,
        )
    }
}

/**
 * These when expressions over the enum have no else branch. Adding a MediaKind entry therefore
 * fails to compile here and in noFavoritesMessage until it is given a label.
 */
private fun favoritesKindLabel(kind: MediaKind): String = when (kind) {
    MediaKind.LIVE -> "Live"
    MediaKind.MOVIE -> "Movies"
    MediaKind.SERIES -> "Series"
}

private fun noFavoritesMessage(kind: MediaKind): String = when (kind) {
    MediaKind.LIVE -> "No live favorites yet"
    MediaKind.MOVIE -> "No movie favorites yet"
    MediaKind.SERIES -> "No series favorites yet"
}
