/*
 * Two dialogs let the user mark channels, or whole channel groups, as protected, which the
 * on-screen text describes as hidden until PIN unlock. Each dialog keeps its own search text and
 * an All/Protected filter in remembered state. It derives a visible list from its parameters and
 * that state, then shows the list in a height-capped lazy column of rows. Neither dialog stores
 * which items are protected. The set arrives as a parameter, and a row tap only calls onToggle
 * with a channel id or group name, so checkboxes and counts change only after the caller updates
 * the set and recomposes. Both row composables highlight themselves while focused.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.medie.mplayer.data.Channel

/**
 * Lists up to 300 channels that match the search and filter, and reports each tap by channel id so
 * the caller can add or remove it from protectedIds.
 */
@Composable
fun ProtectionDialog(
    channels: List<Channel>,
    playlistNames: Map<String, String>,
    protectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The query and filter survive recomposition but start over at empty and All each time the
    // dialog enters composition.
    var query by remember { mutableStateOf("") }
    var protectedOnly by remember { mutableStateOf(false) }
    // Only ids that belong to a channel in the list are counted, so stale ids in protectedIds do
    // not inflate the header or chip count.
    val protectedCount = channels.count { it.id in protectedIds }
    // protectedIds is a key because the Protected filter depends on it; without it, toggling a row
    // in Protected view would leave the list stale.
    val filtered = remember(channels, playlistNames, protectedIds, query, protectedOnly) {
        // The sequence is lazy, so matching stops after 300 hits. If 1,000 channels match, only
        // the first 300 in input order appear, while the header still reports every channel. A
        // blank or spaces-only query matches everything. A channel whose playlistId has no entry
        // in playlistNames is matched against an empty string.
        channels.asSequence()
            .filter { !protectedOnly || it.id in protectedIds }
            .filter { channel ->
                query.isBlank() ||
                    channel.name.contains(query, ignoreCase = true) ||
                    channel.group.contains(query, ignoreCase = true) ||
                    (playlistNames[channel.playlistId].orEmpty()).contains(query, ignoreCase = true)
            }
            .take(300)
            .toList()
    }

    // The Close button and an outside dismiss both call onDismiss only; toggles have already been
    // reported through onToggle, so there is nothing to confirm or roll back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text("Protected channels", fontWeight = FontWeight.Bold)
                // Shows the protected count against the full channel count, not against the
                // filtered list.
                Text(
                    "$protectedCount protected · ${channels.size} available",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        },
        modifier = Modifier.widthIn(max = 480.dp),
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 390.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    "Select channels to hide until PIN unlock.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // Each keystroke changes query, which is a key of the remembered filter, so the
                // list is rebuilt as the user types.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // The two chips act as a pair of radio buttons over the single protectedOnly flag.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = !protectedOnly, onClick = { protectedOnly = false }, label = { Text("All") })
                    FilterChip(selected = protectedOnly, onClick = { protectedOnly = true }, label = { Text("Protected ($protectedCount)") })
                }
                // The list is capped at 170dp inside the 390dp column, so long results scroll
                // within the dialog rather than growing it.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 170.dp).padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The section label is always the first list item, even when there are no
                    // results.
                    item { SectionLabel(if (protectedOnly) "PROTECTED CHANNELS" else "CHANNELS") }
                    if (filtered.isEmpty()) {
                        item {
                            // The wording depends on why the list is empty. In Protected view with
                            // nothing protected, it says none are protected yet. An empty search
                            // result, in either view, says nothing matches.
                            Text(
                                if (protectedOnly && protectedCount == 0) "No channels are protected yet." else "No matching channels.",
                                modifier = Modifier.padding(vertical = 10.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                    } else {
                        // Lazy list keys must be unique, so each channel id may appear only once
                        // in filtered.
                        items(filtered, key = { "protection-${it.id}" }) { channel ->
                            ProtectionRow(
                                channel = channel,
                                playlistName = playlistNames[channel.playlistId].orEmpty(),
                                selected = channel.id in protectedIds,
                                onClick = { onToggle(channel.id) }
                            )
                        }
                    }
                }
            }
        },
    )
}


/**
 * Group-level protection: pick channel groups to hide until PIN unlock.
 */
@Composable
fun GroupProtectionDialog(
    groups: List<String>,
    protectedGroups: Set<String>,
    onToggle: (String) -> Unit,
    onDismiss: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    var protectedOnly by remember { mutableStateOf(false) }
    // Unlike the channel dialog, the group list is not capped and is filtered eagerly.
    val visible = remember(groups, protectedGroups, query, protectedOnly) {
        groups.filter { group ->
            (!protectedOnly || group in protectedGroups) &&
                (query.isBlank() || group.contains(query, ignoreCase = true))
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text("Protected groups", fontWeight = FontWeight.Bold)
                // The protected figure is the size of the whole set, even for names not in groups.
                // With groups ["News"] and protectedGroups {"News", "Old"}, the header reads "2
                // protected · 1 available".
                Text(
                    "${protectedGroups.size} protected · ${groups.size} available",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        },
        modifier = Modifier.widthIn(max = 480.dp),
        text = {
            Column(
                modifier = Modifier.heightIn(max = 390.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Because the match is by group name alone, one entry covers every channel
                // carrying that group in any playlist, as the text says.
                Text(
                    "Hide selected groups until PIN unlock. Applies across playlists.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search groups") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = !protectedOnly, onClick = { protectedOnly = false }, label = { Text("All") })
                    // The chip count uses the same set size as the header, so it can exceed the
                    // number of rows the Protected view shows.
                    FilterChip(selected = protectedOnly, onClick = { protectedOnly = true }, label = { Text("Protected (${protectedGroups.size})") })
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 170.dp).padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // This list has no section label; the empty message or the rows come first.
                    if (visible.isEmpty()) {
                        item {
                            // Protected view with an empty set gives the "not protected yet" text;
                            // any other empty result gives "No matching groups.".
                            Text(
                                if (protectedOnly && protectedGroups.isEmpty()) "No groups are protected yet." else "No matching groups.",
                                modifier = Modifier.padding(vertical = 10.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    } else {
                        // The group name itself is the key, so groups must not contain the same
                        // name twice.
                        items(visible, key = { "protected-group-$it" }) { group ->
                            GroupProtectionRow(
                                group = group,
                                selected = group in protectedGroups,
                                onClick = { onToggle(group) }
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Shows one group as a tappable, focus-highlighted row with a checkbox, the name and an
 * Open/Protected tag.
 */
@Composable
internal fun GroupProtectionRow(group: String, selected: Boolean, onClick: () -> Unit) {
    // Row-local focus flag drives the highlight colours and border width below.
    var containerFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val backgroundColor = if (containerFocused) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    val borderWidth = if (containerFocused) 2.dp else 1.dp
    val borderColor = if (containerFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    // onFocusChanged sits before clickable so it sees the clickable's focus. Background and border
    // come before padding, so they cover the full row including the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .onFocusChanged { containerFocused = it.isFocused }
            .background(backgroundColor, shape)
            .border(borderWidth, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The new checked value is ignored. Both the checkbox and the row call onClick, and the
        // displayed state comes only from selected.
        Checkbox(checked = selected, onCheckedChange = { onClick() })
        // Weight lets the name take the leftover width and truncate, so the status tag always
        // stays visible.
        Text(group, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            if (selected) "Protected" else "Open",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp
        )
    }
}

/**
 * Channel variant of the group row, with a second line for group and playlist and a taller 52dp
 * minimum to fit it.
 */
@Composable
internal fun ProtectionRow(
    channel: Channel,
    playlistName: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Same focus styling as GroupProtectionRow; a change to one row's highlight colours or border
    // should be made in both.
    var containerFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val backgroundColor = if (containerFocused) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    val borderWidth = if (containerFocused) 2.dp else 1.dp
    val borderColor = if (containerFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .onFocusChanged { containerFocused = it.isFocused }
            .background(backgroundColor, shape)
            .border(borderWidth, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // As in the group row, checkbox and row both report a toggle, and checked state mirrors
        // selected.
        Checkbox(checked = selected, onCheckedChange = { onClick() })
        Column(modifier = Modifier.weight(1f)) {
            Text(channel.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining. Group "News" with playlist "Home" gives
            // "News · Home"; a blank playlist gives "News"; both blank give an empty line.
            Text(
                listOfNotNull(channel.group.ifBlank { null }, playlistName.ifBlank { null }).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The tag is derived only from selected, so it changes together with the checkbox once the
        // caller updates the set.
        Text(
            if (selected) "Protected" else "Open",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp
        )
    }
}
