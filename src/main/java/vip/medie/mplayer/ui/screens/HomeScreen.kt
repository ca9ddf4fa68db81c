/*
 * Shows the media-browsing home: a full-screen loading view while the state is loading, otherwise
 * a top bar, a sidebar of media kinds, movie years and groups, and a content pane of channels.
 * Channels pass through a chain of remembered steps. First they are narrowed to the active
 * playlist and each media kind, with hidden and locked-protected entries removed. Then they are
 * counted by group and by parsed release year, and finally filtered by the selected group and
 * year. The kind and group selections live in UiState and change through view-model calls. The
 * year filter and the open-dialog targets are local remembered state, and setting one of those
 * targets to non-null shows its dialog.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.Year
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.ui.components.ChannelGrid
import vip.medie.mplayer.ui.components.ChannelList
import vip.medie.mplayer.ui.components.EmptyState
import vip.medie.mplayer.ui.components.PlaylistPicker
import vip.medie.mplayer.ui.components.SeriesEpisodesDialog
import vip.medie.mplayer.ui.theme.accentFor
import vip.medie.mplayer.vm.MainViewModel
import vip.medie.mplayer.vm.UiState

/**
 * Display names per kind; subtitles use their lowercase form, and the sidebar falls back to the
 * enum name if a kind were missing here.
 */
private val kindLabels = mapOf(MediaKind.LIVE to "Live", MediaKind.MOVIE to "Movies", MediaKind.SERIES to "Series")

/**
 * Formats with the default locale's integer grouping, so 12345 becomes "12,345" in a US English
 * locale.
 */
private fun formatCount(n: Int) = NumberFormat.getIntegerInstance().format(n)

/** Extracts a release year from names like "Movie (2021) 1080p" or "Movie 2021 HDR". */
private val movieYearRegex = Regex("(?<!\\d)((?:19|20)\\d{2})(?!\\d)")
/**
 * Read once when this file's top-level properties are first initialised, so it stays fixed for the
 * life of the process and only bounds which parsed years are accepted.
 */
private val currentYear: Int = Year.now().value

/**
 * Takes the first four-digit run that starts with 19 or 20 and has no digit on either side, then
 * keeps it only within 1900 to next year. For example, "Film 1999 2005" gives 1999. "1080p" gives
 * null because 1080 does not start with 19 or 20. "Show 20245" gives null because the lookarounds
 * reject a run touching a fifth digit.
 */
private fun yearOf(channel: Channel): Int? =
    movieYearRegex.find(channel.name)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1900..currentYear + 1 }

/**
 * Media-browsing home: a sidebar (playlists, media kinds, groups) and the
 * selected playlist's channels in a grid or list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: MainViewModel,
    state: UiState,
    wide: Boolean,
    onPlay: (Channel) -> Unit,
    onOpenPlaylists: () -> Unit,
) {
    val browseGroup = state.browseGroup
    // The movie year filter is local to this screen, unlike the group selection; the effect below
    // clears it whenever the playlist or kind changes.
    var movieYear by remember { mutableStateOf<Int?>(null) }
    // The group whose pin/hide menu is open; null means no menu is shown.
    var pinGroup by remember { mutableStateOf<String?>(null) }
    // The channel whose hide dialog is open, set by a long press in any content view.
    var dialogChannel by remember { mutableStateOf<Channel?>(null) }
    // The series whose episode picker is open; set instead of playing when a series with a
    // non-blank seriesId is tapped.
    var seriesChannel by remember { mutableStateOf<Channel?>(null) }
    // Kept outside the LazyColumn so the effect below can reset its scroll position.
    val sidebarListState = rememberLazyListState()

    // The remembered values above are created before this return, so they survive while loading
    // shows; everything after it is skipped until loading ends.
    if (state.loading) {
        HomeLoading()
        return
    }
    val browseKind = state.browseKind
    // Reset the year filter and scroll the sidebar back to its top when the
    // playlist or media kind changes.
    LaunchedEffect(state.activePlaylistId, browseKind) {
        movieYear = null
        // scrollToItem suspends, so it runs inside the effect's coroutine. The effect also fires
        // on the first composition after loading, which starts the sidebar at its top.
        sidebarListState.scrollToItem(0)
    }
    val playlist = state.activePlaylist
    val s = state.settings
    val channels = state.channels

    // The keys include every settings set that is read, so hiding, protecting or unlocking
    // recomputes the lists without a channel reload.
    val byKind = remember(channels, state.activePlaylistId, s.hiddenChannels, s.hiddenGroups, s.protectedChannels, s.protectedGroups, state.unlockedProtected) {
        val activeId = state.activePlaylistId
        // Shortcut for when nothing can be excluded. If both hidden sets are empty and protection
        // is either unlocked or unused, every channel of the playlist and kind passes without set
        // lookups.
        val noFeatures = s.hiddenChannels.isEmpty() && s.hiddenGroups.isEmpty() &&
            (state.unlockedProtected || (s.protectedChannels.isEmpty() && s.protectedGroups.isEmpty()))
        // Every kind gets a key, even with no active playlist, so the getValue lookups below never
        // throw.
        MediaKind.entries.associateWith { kind ->
            if (activeId == null) emptyList()
            else channels.filter { c ->
                c.playlistId == activeId && c.kind == kind &&
                    (noFeatures || (c.id !in s.hiddenChannels && c.group !in s.hiddenGroups &&
                        (state.unlockedProtected || (c.id !in s.protectedChannels && c.group !in s.protectedGroups))))
            }
        }
    }

    val kindChannels = byKind.getValue(browseKind)
    // Per-kind totals for the sidebar badges; they follow the hide and protect rules but not the
    // group or year selection.
    val kindCounts = remember(byKind) { MediaKind.entries.associateWith { byKind.getValue(it).size } }
    val sectionAccent = accentFor(browseKind)

    val groups = remember(kindChannels) {
        // Counts channels per group name, e.g. three in "News" and one in "Sports" gives {News=3,
        // Sports=1}; the keys double as the sidebar's group rows.
        kindChannels.groupingBy { it.group }.eachCount()
    }
    // Pinned groups first, then alphabetical.
    val sortedGroups = remember(groups, s.pinnedGroups) {
        val pinned = s.pinnedGroups
        // false sorts before true, so pinned groups come first, then names compare
        // case-insensitively. With "Sports" pinned, groups "news", "Kids" and "Sports" sort as
        // Sports, Kids, news. Pinned names with no channels here never appear, since only present
        // keys are sorted.
        groups.keys.sortedWith(compareBy({ it !in pinned }, { it.lowercase() }))
    }
    // Year facet for movies; other kinds never show this row.
    val yearsById = remember(kindChannels, browseKind) {
        // Each movie id maps to its parsed year or null; for other kinds the map is empty, which
        // leaves yearCounts and years empty and hides the YEAR section.
        if (browseKind == MediaKind.MOVIE) kindChannels.associate { it.id to yearOf(it) } else emptyMap()
    }
    val yearCounts = remember(kindChannels, yearsById) {
        // Undated movies are dropped here, so they count only toward "All years".
        yearsById.values.filterNotNull().groupingBy { it }.eachCount()
    }
    // Most recent years first.
    val years = remember(yearCounts) { yearCounts.keys.sortedDescending().take(12) }
    // Without a filter the result is the list itself.
    val filtered = remember(kindChannels, browseGroup, movieYear, yearsById) {
        // Group and year are combined with AND. Group "Action" with year 2020 keeps only Action
        // channels whose parsed year is 2020; a movie with no year never matches a chosen year.
        if (browseGroup == null && movieYear == null) kindChannels
        else kindChannels.filter { (browseGroup == null || it.group == browseGroup) && (movieYear == null || yearsById[it.id] == movieYear) }
    }
    // The sidebar is 232dp when wide and 164dp otherwise; the content pane takes the rest.
    val sidebarWidth = if (wide) 232.dp else 164.dp

    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.surface.copy(alpha = 0.55f))
                )
            ),
    ) {
        TopAppBar(
            title = {
                Column {
                    Text(playlist?.name ?: "MPlayer", fontWeight = FontWeight.Bold)
                    // The first matching case wins. With group "News", no year and 42 matching
                    // live channels, this reads "News · 42 live". With only year 2021 and 7
                    // movies, it reads "2021 · 7 movies".
                    Text(
                        when {
                            playlist == null -> "No playlist selected"
                            state.syncingId == playlist.id -> "Syncing…"
                            browseGroup == null && movieYear == null -> "${formatCount(kindChannels.size)} ${kindLabels[browseKind]?.lowercase()} channels"
                            else -> "${listOfNotNull(browseGroup, movieYear?.toString()).joinToString(" · ")} · ${formatCount(filtered.size)} ${kindLabels[browseKind]?.lowercase()}"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            },
            actions = {
                IconButton(onClick = { vm.updateSettings(s.copy(listMode = !s.listMode)) }) {
                    // The icon shows the mode the button switches to, not the current one.
                    Icon(
                        if (s.listMode) Icons.Filled.GridView else Icons.AutoMirrored.Filled.ViewList,
                        contentDescription = if (s.listMode) "Switch to grid" else "Switch to list",
                    )
                }
                if (playlist != null) {
                    // Only a sync of this playlist swaps the button for a spinner; a sync of
                    // another playlist leaves the button in place.
                    if (state.syncingId == playlist.id) {
                        CircularProgressIndicator(Modifier.padding(horizontal = 12.dp).size(22.dp), strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = { vm.sync(playlist.id) }) { Icon(Icons.Filled.Refresh, contentDescription = "Sync") }
                    }
                    // epgLoading is a single flag, not tied to a playlist id, so the guide spinner
                    // shows whatever guide is loading.
                    if (state.epgLoading) {
                        CircularProgressIndicator(Modifier.padding(horizontal = 12.dp).size(22.dp), strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = { vm.loadEpg(playlist.id) }) { Icon(Icons.Filled.EventNote, contentDescription = "Refresh guide") }
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )

        // weight(1f) gives the sidebar and content all the height left below the app bar.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // ---- Sidebar ----
            Column(
                Modifier
                    .width(sidebarWidth)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.45f)),
            ) {
                // Playlist selector at the top.
                PlaylistPicker(
                    playlists = state.playlists,
                    activeId = state.activePlaylistId,
                    onSelect = vm::setActivePlaylist,
                    onManage = onOpenPlaylists,
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    label = "PLAYLIST",
                    showKindBadge = true,
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                // Only this list scrolls; the playlist picker above stays fixed, and the list
                // shares the state that the effect resets.
                LazyColumn(Modifier.weight(1f), state = sidebarListState, contentPadding = PaddingValues(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    item { SidebarSection("MEDIA") }
                    for (kind in MediaKind.entries) {
                        // Kind rows use fixed keys so their items keep identity as the year and
                        // group rows come and go.
                        item(key = "kind-${kind.name}") {
                            SidebarItem(
                                label = kindLabels[kind] ?: kind.name,
                                icon = when (kind) {
                                    MediaKind.LIVE -> Icons.Filled.LiveTv
                                    MediaKind.MOVIE -> Icons.Filled.Movie
                                    MediaKind.SERIES -> Icons.Filled.VideoLibrary
                                },
                                selected = browseKind == kind,
                                onClick = { vm.setBrowseKind(kind) },
                                count = kindCounts[kind] ?: 0,
                            )
                        }
                    }
                    // The YEAR section needs both the movie kind and at least one parsed year;
                    // choosing "All years" clears only the local year filter.
                    if (browseKind == MediaKind.MOVIE && years.isNotEmpty()) {
                        item { SidebarSection("YEAR") }
                        item(key = "year-all") {
                            SidebarItem(
                                "All years",
                                selected = movieYear == null,
                                onClick = { movieYear = null },
                            )
                        }
                        // Counts come from yearCounts, so each row shows how many movies parsed to
                        // that year within the current kind list.
                        items(years, key = { "year-$it" }) { year ->
                            SidebarItem(
                                label = year.toString(),
                                selected = movieYear == year,
                                onClick = { movieYear = year },
                                count = yearCounts[year],
                            )
                        }
                    }
                    // The header counts distinct groups, not channels.
                    item { SidebarSection("GROUPS · ${sortedGroups.size}") }
                    item(key = "all-groups") {
                        // The "All" badge is the whole kind list, ignoring any year filter that is
                        // set.
                        SidebarItem(
                            "All",
                            selected = browseGroup == null,
                            onClick = { vm.setBrowseGroup(null) },
                            count = kindChannels.size,
                        )
                    }
                    // Group names are map keys, so they are unique, and the "group-" prefix keeps
                    // them apart from the fixed rows' keys, even for a group named "all".
                    items(sortedGroups, key = { "group-$it" }) { g ->
                        SidebarItem(
                            label = g,
                            selected = browseGroup == g,
                            onClick = { vm.setBrowseGroup(g) },
                            count = groups[g],
                            onMore = { pinGroup = g },
                        )
                    }
                }
            }

            // ---- Vertical divider ----
            Box(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)))

            // ---- Content ----
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                // The branches are checked in order: no playlist, nothing to show, live guide,
                // then list or grid by the listMode setting.
                when {
                    playlist == null -> EmptyState(
                        title = "Welcome to MPlayer",
                        message = "Add an M3U playlist or an Xtream account to start watching.",
                        actionLabel = "Add playlist",
                        onAction = onOpenPlaylists,
                    )
                    // An empty kind list offers a sync, while a filter that matches nothing only
                    // asks for another category. The playlist is known to be non-null here because
                    // the branch above caught null.
                    filtered.isEmpty() -> EmptyState(
                        title = if (kindChannels.isEmpty()) "Nothing imported yet" else "No channels in this category",
                        message = if (kindChannels.isEmpty())
                            "Sync the playlist, or check that it contains ${kindLabels[browseKind]?.lowercase()} entries."
                        else "Pick another category.",
                        actionLabel = if (kindChannels.isEmpty()) "Sync now" else null,
                        onAction = { playlist.let { vm.sync(it.id) } },
                        accent = sectionAccent,
                    )
                    // The live kind always uses the guide panel, whatever listMode is set to.
                    browseKind == MediaKind.LIVE -> LiveGuidePanel(
                        channels = filtered,
                        state = state,
                        wide = wide,
                        onPlay = { c ->
                            if (c.kind == MediaKind.SERIES && c.seriesId.isNotBlank()) seriesChannel = c
                            else onPlay(c)
                        },
                        onLongPress = { dialogChannel = it },
                        onToggleFavorite = { c -> vm.toggleFavorite(c.id) },
                    )
                    // Subtitles depend on the kind. Live channels show the current programme
                    // title, or none. Movies show "2021 · Action" when a year parses and the bare
                    // group otherwise. Series show a hint to open episodes.
                    s.listMode -> ChannelList(
                        channels = filtered,
                        isTv = wide,
                        subtitleOf = {
                            when (it.kind) {
                                MediaKind.LIVE -> state.currentProgram(it)?.title
                                MediaKind.MOVIE -> yearOf(it)?.let { y -> "$y · ${it.group}" } ?: it.group
                                MediaKind.SERIES -> "OK for episodes"
                            }
                        },
                        onPlay = { c ->
                            if (c.kind == MediaKind.SERIES && c.seriesId.isNotBlank()) seriesChannel = c
                            else onPlay(c)
                        },
                        onToggleFavorite = { c -> vm.toggleFavorite(c.id) },
                        onLongPress = { dialogChannel = it },
                    )
                    else -> ChannelGrid(
                        channels = filtered,
                        isTv = wide,
                        subtitleOf = {
                            when (it.kind) {
                                // Same subtitle rules as the list view, so switching modes keeps
                                // the same text.
                                MediaKind.LIVE -> state.currentProgram(it)?.title
                                MediaKind.MOVIE -> yearOf(it)?.let { y -> "$y · ${it.group}" } ?: it.group
                                MediaKind.SERIES -> "OK for episodes"
                            }
                        },
                        onPlay = { c ->
                            if (c.kind == MediaKind.SERIES && c.seriesId.isNotBlank()) seriesChannel = c
                            else onPlay(c)
                        },
                        onToggleFavorite = { c -> vm.toggleFavorite(c.id) },
                        onLongPress = { dialogChannel = it },
                    )
                }
            }
        }
    }

    // Group pin/hide menu
    pinGroup?.let { g ->
        val pinned = g in s.pinnedGroups
        // pinned is read when the menu composes, so the button label reflects the setting at the
        // time it opened. Each action also clears pinGroup to close the menu.
        AlertDialog(
            onDismissRequest = { pinGroup = null },
            title = { Text(g) },
            text = { Text("Choose what to do with this group.") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = { vm.toggleGroupPinned(g); pinGroup = null }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (pinned) "Unpin group" else "Pin group")
                    }
                    // Hiding the selected group also clears the group selection, so the view does
                    // not stay on a group that has left the sidebar.
                    TextButton(onClick = { vm.toggleGroupHidden(g); if (browseGroup == g) vm.setBrowseGroup(null); pinGroup = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("Hide group")
                    }
                    // Clears the selection the same way as a plain hide, since the group also
                    // drops out of the visible lists.
                    TextButton(onClick = { vm.pinAndHideGroup(g); if (browseGroup == g) vm.setBrowseGroup(null); pinGroup = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("Pin and hide group")
                    }
                    TextButton(onClick = { pinGroup = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("Cancel")
                    }
                }
            },
        )
    }
    // Channel hide dialog
    dialogChannel?.let { ch ->
        AlertDialog(
            onDismissRequest = { dialogChannel = null },
            title = { Text(ch.name) },
            text = { Text("Hide this channel from the list?") },
            confirmButton = {
                TextButton(onClick = { vm.toggleChannelHidden(ch.id); dialogChannel = null }) { Text("Hide channel") }
            },
            dismissButton = { TextButton(onClick = { dialogChannel = null }) { Text("Cancel") } },
        )
    }
    // Series episodes picker
    seriesChannel?.let { ch ->
        SeriesEpisodesDialog(
            vm = vm,
            channel = ch,
            onDismiss = { seriesChannel = null },
            onPlay = onPlay,
        )
    }
}

/**
 * Section header for the sidebar: small bold caption text indented to line up with the rows.
 */
@Composable
internal fun SidebarSection(label: String) {
    Text(
        label,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.7.sp,
        modifier = Modifier.padding(start = 10.dp, top = 8.dp, bottom = 2.dp),
    )
}

/**
 * One sidebar row. It has an optional leading icon, a label cut to one line, an optional count and
 * an optional overflow button; when selected it gets an accent bar and primary colouring.
 */
@Composable
internal fun SidebarItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    count: Int? = null,
    icon: ImageVector? = null,
    onMore: (() -> Unit)? = null,
) {
    // Focus is tracked so the D-pad cursor stays visible on the row.
    var focused by remember { mutableStateOf(false) }
    // One shape serves the clip, the background and the border, so all three follow the same
    // rounded outline.
    val row = RoundedCornerShape(8.dp)
    val cs = MaterialTheme.colorScheme
    val surfaceMod = Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp)
        .height(36.dp)
        .clip(row)
        .background(
            when {
                // Selected and focused rows get the strongest tint. A row that is only selected
                // gets a lighter tint, and a row that is only focused gets the surface variant.
                selected && focused -> cs.primary.copy(alpha = 0.22f)
                selected -> cs.primary.copy(alpha = 0.12f)
                focused -> cs.surfaceVariant
                else -> Color.Transparent
            },
        )
        .border(if (focused) 2.dp else 1.dp, if (focused) cs.primary else Color.Transparent, row)
        .onFocusChanged { focused = it.isFocused }
        .clickable(onClick = onClick)
        .padding(horizontal = 8.dp)
    // Order in the modifier chain matters. Clipping comes before the background so the fill is
    // rounded. onFocusChanged comes before clickable so it sees the focus of the clickable node.
    // The last padding comes after clickable so the inset area still takes clicks.
    Row(
        modifier = surfaceMod,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            // A short accent bar marks the selected row alongside the colour change.
            Box(Modifier.width(3.dp).height(18.dp).background(cs.primary, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(7.dp))
        }
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(15.dp), tint = if (selected) cs.primary else cs.onSurfaceVariant)
            Spacer(Modifier.width(7.dp))
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = if (selected) cs.primary else cs.onSurface,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Rows that pass no count, such as "All years", show no number.
        if (count != null) {
            Text(
                formatCount(count),
                style = MaterialTheme.typography.labelSmall,
                color = if (selected) cs.primary.copy(alpha = 0.8f) else cs.onSurfaceVariant,
            )
        }
        // Only group rows pass onMore, so only they get the pin/hide button; its description
        // includes the label for screen readers.
        if (onMore != null) {
            IconButton(onClick = onMore, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Pin or hide $label", tint = if (focused) cs.primary else cs.onSurfaceVariant, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Full-screen placeholder shown while the state loads, using the same gradient as the home layout
 * so the switch between them does not flash.
 */
@Composable
private fun HomeLoading() {
    val cs = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(cs.background, cs.surface.copy(alpha = 0.55f)))),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.LiveTv, contentDescription = null, tint = cs.primary, modifier = Modifier.size(64.dp))
            Spacer(Modifier.height(14.dp))
            Text("MPlayer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(10.dp))
            CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            Spacer(Modifier.height(10.dp))
            Text("Loading your channels…", color = cs.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}
