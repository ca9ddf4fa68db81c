/*
 * Shows a modal dialog for hiding or showing channel groups and single channels across all
 * playlists, with a search field that narrows the list. VisibilityDialog works out group counts,
 * sort order and hidden totals from the channels and Settings on each recomposition. It never
 * changes settings itself; every toggle goes back to the caller through a callback, and only the
 * search text is held locally. With a blank query it lists every group followed by the hidden
 * channels; with text it lists matching groups and up to 80 matching channels. Group rows and
 * channel rows both draw through one shared VisibilityRow.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.Settings

@Composable
fun VisibilityDialog(
    channels: List<Channel>,
    playlistNames: Map<String, String>,
    settings: Settings,
    onToggleGroup: (String) -> Unit,
    onToggleChannel: (String) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit
) {
    // Local to the dialog, so the search text is lost once the dialog leaves composition.
    var query by remember { mutableStateOf("") }
    // Maps each group name to its channel count, e.g. three "News" channels and one "Sports"
    // channel give {News=3, Sports=1}; a group with no channels in the list gets no key and
    // therefore no row.
    val groupCounts = channels.groupingBy { it.group }.eachCount()
    // Hidden groups first, then alphabetical
    val groupsSorted = groupCounts.keys.sortedWith(
        compareBy<String> { !settings.hiddenGroups.contains(it) }
            .thenBy { it.lowercase() }
    )
    // Counts the entries in both settings sets, not channels on screen, so 2 hidden groups and 3
    // hidden channels read "5 hidden" even if some of them match no channel in the list.
    val hiddenTotal = settings.hiddenGroups.size + settings.hiddenChannels.size
    // Keeps the order of channels and includes only channels hidden one by one, not those hidden
    // through their group.
    val hiddenChannels = channels.filter { settings.hiddenChannels.contains(it.id) }

    // Matching is a case-insensitive substring test, so "new" matches both "News" and "Renewed".
    val filteredGroups = if (query.isBlank()) groupsSorted
        else groupsSorted.filter { it.contains(query, ignoreCase = true) }
    // Channels are searched only for a non-blank query, and only the first 80 matches in list
    // order are kept.
    val filteredChannels = if (query.isBlank()) emptyList()
        else channels.filter { it.name.contains(query, ignoreCase = true) }.take(80)

    // Turning off the platform width lets the Surface's own rules apply: 90% of the window width,
    // capped at 440dp.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(0.90f)
                .heightIn(max = 420.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text("Visibility", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Manage every playlist here. Group visibility applies wherever that group name appears.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Text(
                        "$hiddenTotal hidden",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (hiddenTotal > 0) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.height(8.dp))

                VisibilitySearch(query = query, onQueryChange = { query = it })

                Spacer(Modifier.height(6.dp))

                // Capping the list at 200dp leaves room for the header, search field and buttons
                // inside the 420dp surface.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    if (query.isBlank()) {
                        // With a blank query no filter applies, so groupsSorted.size equals the
                        // number of group rows below.
                        item { SectionLabel("GROUPS · ${groupsSorted.size}") }
                        // Group items have no key, so rows are matched by position, and a toggle
                        // that re-sorts a group moves it to another index.
                        items(filteredGroups.size) { index ->
                            val group = filteredGroups[index]
                            // getValue cannot fail here because every name in filteredGroups came
                            // from the keys of groupCounts.
                            GroupVisibilityRow(
                                name = group,
                                count = groupCounts.getValue(group),
                                visible = !settings.hiddenGroups.contains(group),
                                onToggle = { onToggleGroup(group) }
                            )
                        }
                        // Without a search, individually hidden channels are the only channel
                        // rows, placed after the groups so they can be shown again.
                        if (hiddenChannels.isNotEmpty()) {
                            item { Spacer(Modifier.height(4.dp)) }
                            // Lazy list keys must be unique, so this relies on each channel id
                            // appearing once in channels.
                            items(hiddenChannels.size, key = { "hidden-${hiddenChannels[it].id}" }) { index ->
                                val channel = hiddenChannels[index]
                                ChannelVisibilityRow(
                                    channel = channel,
                                    playlist = playlistNames[channel.playlistId].orEmpty(),
                                    visible = false,
                                    onToggle = { onToggleChannel(channel.id) }
                                )
                            }
                        }
                    } else {
                        // In search mode, matching groups get a spacer instead of a section label.
                        if (filteredGroups.isNotEmpty()) {
                            item { Spacer(Modifier.height(8.dp)) }
                            items(filteredGroups.size) { index ->
                                val group = filteredGroups[index]
                                GroupVisibilityRow(
                                    name = group,
                                    count = groupCounts.getValue(group),
                                    visible = !settings.hiddenGroups.contains(group),
                                    onToggle = { onToggleGroup(group) }
                                )
                            }
                        }
                        if (filteredChannels.isNotEmpty()) {
                            item {
                                // The gap is added only when group rows come before the channel
                                // section.
                                if (filteredGroups.isNotEmpty()) Spacer(Modifier.height(4.dp))
                                SectionLabel("CHANNELS")
                            }
                            items(filteredChannels.size, key = { filteredChannels[it].id }) { index ->
                                val channel = filteredChannels[index]
                                ChannelVisibilityRow(
                                    channel = channel,
                                    playlist = playlistNames[channel.playlistId].orEmpty(),
                                    visible = !settings.hiddenChannels.contains(channel.id),
                                    onToggle = { onToggleChannel(channel.id) }
                                )
                            }
                        }
                        // Shown only when neither groups nor channels match; with a blank query
                        // this branch is never reached.
                        if (filteredGroups.isEmpty() && filteredChannels.isEmpty()) {
                            item {
                                Text(
                                    "No matches for \u201c$query\u201d.",
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Disabled when nothing is hidden; clearing both sets is left to onClearAll.
                    TvActionButton("Show all", onClearAll, enabled = hiddenTotal > 0)
                    TvActionButton("Done", onDismiss)
                }
            }
        }
    }
}

/**
 * Draws a single-line search field whose text is owned by the caller; only its focus state is kept
 * here, to switch the background and border colours.
 */
@Composable
private fun VisibilitySearch(query: String, onQueryChange: (String) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(9.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(shape)
            .background(if (focused) scheme.primaryContainer else scheme.surfaceVariant)
            .border(1.dp, if (focused) scheme.primary else Color.Transparent, shape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = scheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // The decoration box draws the placeholder under the real field, which must still be
        // placed through inner(), or no text or cursor would appear.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f).onFocusChanged { focused = it.isFocused },
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = scheme.onSurface),
            singleLine = true,
            cursorBrush = SolidColor(scheme.primary),
            decorationBox = { inner ->
                if (query.isBlank()) Text("Search groups or channels", style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
                inner()
            }
        )
        // The clear icon appears only for non-blank text; clearing calls onQueryChange(""), which
        // puts the dialog back into the plain group listing.
        if (query.isNotBlank()) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "Clear search",
                tint = scheme.onSurfaceVariant,
                modifier = Modifier.size(26.dp).clip(CircleShape).clickable { onQueryChange("") }.padding(5.dp)
            )
        }
    }
}

/**
 * Draws a small bold caption used above a section of the visibility list.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.7.sp
    )
}

@Composable
internal fun GroupVisibilityRow(name: String, count: Int, visible: Boolean, onToggle: () -> Unit) {
    // The subtitle is the channel count, e.g. 12 gives "12 ch".
    VisibilityRow(title = name, subtitle = "$count ch", visible = visible, onToggle = onToggle)
}

@Composable
internal fun ChannelVisibilityRow(channel: Channel, playlist: String, visible: Boolean, onToggle: () -> Unit) {
    // Blank parts are dropped before joining, so group "News" with playlist "" gives "News", and
    // with playlist "Main" it gives "News · Main".
    val subtitle = listOf(channel.group, playlist).filter { it.isNotBlank() }.joinToString(" · ")
    VisibilityRow(title = channel.name, subtitle = subtitle, visible = visible, onToggle = onToggle)
}

@Composable
private fun VisibilityRow(title: String, subtitle: String, visible: Boolean, onToggle: () -> Unit) {
    // Tracks focus so the focused row can be highlighted with primaryContainer.
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    // onFocusChanged sits before clickable in the chain so it sees the focus of the clickable
    // element that follows it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .clip(RoundedCornerShape(7.dp))
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) scheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onToggle)
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both the icon and its tint show the row's state, with hidden rows in the secondary
        // colour.
        Icon(
            if (visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (visible) scheme.onSurfaceVariant else scheme.secondary
        )
        Spacer(Modifier.width(7.dp))
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (visible) scheme.onSurface else scheme.onSurfaceVariant
        )
        Spacer(Modifier.width(6.dp))
        // The subtitle is capped at 110dp so a long group or playlist name cannot push the title
        // and status label out of the 30dp row.
        Text(
            subtitle,
            modifier = Modifier.widthIn(max = 110.dp),
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(8.dp))
        // The text label repeats the state shown by the icon.
        Text(
            if (visible) "Shown" else "Hidden",
            style = MaterialTheme.typography.labelSmall,
            color = if (visible) scheme.onSurfaceVariant else scheme.secondary
        )
    }
}
