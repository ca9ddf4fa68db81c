/*
 * Renders a library selector whose summary row shows the active playlist's name and channel count,
 * and opens a dropdown of playlists when clicked. PlaylistPicker owns only UI state (menu open,
 * focus, measured width). The chosen playlist travels out through onSelect and comes back in as
 * activeId, so the caller must store the selection. Each dropdown entry is a PlaylistMenuRow, and
 * the menu ends with a ManagePlaylistsRow that routes to onManage. formatCount supplies the
 * grouped channel counts shown in both the summary row and the menu rows.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.data.Playlist
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.ui.theme.accentFor

/**
 * Takes no callback for menu state: opening and closing happen internally, and only a choice or a
 * manage request reaches the caller. compact shrinks padding, icon and text sizes. showKindBadge
 * appends the playlist type to the summary count line.
 */
@Composable
fun PlaylistPicker(
    playlists: List<Playlist>,
    activeId: String?,
    onSelect: (String) -> Unit,
    onManage: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "LIBRARY",
    compact: Boolean = false,
    showKindBadge: Boolean = false,
) {
    // True while the dropdown is shown; set by clicking the row and cleared by dismissal or by any
    // menu action.
    var expanded by remember { mutableStateOf(false) }
    // Drives the thicker primary border and highlighted background, so the row stays visible when
    // reached by key or remote focus.
    var focused by remember { mutableStateOf(false) }
    // Measured width of the picker in dp; it stays 0.dp until the first layout pass reports a
    // size.
    var width by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    val scheme = MaterialTheme.colorScheme
    // Falls back to the first playlist when activeId is null or matches none, so active is null
    // only when the list is empty.
    val active = playlists.firstOrNull { it.id == activeId } ?: playlists.firstOrNull()
    // Compact menus match the trigger's width. Otherwise the width is capped, e.g. a 600.dp
    // trigger gives a 440.dp menu and a 300.dp trigger a 300.dp menu.
    val menuWidth = if (compact) width else minOf(width, 440.dp)

    Box(
        modifier = modifier.onSizeChanged {
            // onSizeChanged reports pixels, so density converts them to dp before they are
            // compared with dp limits.
            width = with(density) { it.width.toDp() }
        },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    when {
                        // An open menu keeps the highlight even after the focus flag has been
                        // cleared by the click.
                        expanded || focused -> scheme.primary.copy(alpha = 0.14f)
                        else -> scheme.surfaceVariant.copy(alpha = 0.35f)
                    },
                )
                .border(
                    width = if (focused) 2.dp else 1.dp,
                    color = if (focused) scheme.primary else scheme.outline.copy(alpha = 0.6f),
                    shape = RoundedCornerShape(12.dp),
                )
                .onFocusChanged { focused = it.isFocused }
                .clickable {
                    // Drops the focus styling on click; onFocusChanged sets it again at the next
                    // focus change.
                    focused = false
                    // With no playlists there is nothing to list, so a click goes straight to the
                    // manage callback instead of opening an empty menu.
                    if (playlists.isNotEmpty()) expanded = true else onManage()
                }
                .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 9.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 12.dp),
        ) {
            Box(
                modifier = Modifier.size(if (compact) 32.dp else 38.dp).clip(RoundedCornerShape(if (compact) 9.dp else 11.dp))
                    .background(scheme.primary.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.VideoLibrary, null, Modifier.size(if (compact) 17.dp else 20.dp), tint = scheme.primary)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    label,
                    color = scheme.primary,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.7.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
                // An empty list shows a prompt in the primary colour rather than a name.
                Text(
                    active?.name ?: "Choose library",
                    color = if (active == null) scheme.primary else scheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.titleSmall,
                )
                // The count line is skipped entirely when there is no playlist to describe.
                if (active != null) {
                    // With showKindBadge, any type other than XTREAM is labelled M3U, e.g. "1,204 channels · Xtream".
                    Text(
                        text = "${formatCount(active.channelCount)} channels" + if (showKindBadge) " · ${if (active.type == PlaylistType.XTREAM) "Xtream" else "M3U"}" else "",
                        color = scheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Icon(
                Icons.Filled.ExpandMore,
                contentDescription = "Switch library",
                modifier = Modifier.size(if (compact) 18.dp else 22.dp),
                tint = if (expanded || focused) scheme.primary else scheme.onSurfaceVariant,
            )
        }

        // The menu is anchored to this Box, so it opens below the summary row.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .width(if (width > 0.dp) menuWidth else 320.dp)
                .heightIn(max = 440.dp),
        ) {
            Column(Modifier.padding(vertical = 4.dp)) {
                // Selection is judged against active, so the fallback first playlist gets the
                // check mark even when activeId matches nothing.
                playlists.forEach { playlist ->
                    PlaylistMenuRow(
                        playlist = playlist,
                        selected = playlist.id == active?.id,
                        onClick = {
                            expanded = false
                            onSelect(playlist.id)
                        },
                    )
                }
                // The divider only appears when there are playlist rows above the manage row to
                // separate it from.
                if (playlists.isNotEmpty()) {
                    HorizontalDivider(
                        Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = scheme.outline.copy(alpha = 0.4f),
                    )
                }
                // Every action closes the menu before calling out, so the menu is already
                // dismissed when the caller reacts.
                ManagePlaylistsRow(
                    hasPlaylists = playlists.isNotEmpty(),
                    onClick = {
                        expanded = false
                        onManage()
                    },
                )
            }
        }
    }
}

/**
 * One selectable menu entry. Its icon and colour come from the playlist type, its styling from
 * selected and focused, and it is activated by touch or by Enter or centre key release.
 */
@Composable
private fun PlaylistMenuRow(
    playlist: Playlist,
    selected: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    // XTREAM playlists use the primary colour; every other type takes the live-media accent.
    val kindColor = if (playlist.type == PlaylistType.XTREAM) scheme.primary else accentFor(MediaKind.LIVE)
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(
                when {
                    // Checked in order, so a selected and focused row gets the strongest tint and
                    // a row that is neither stays transparent.
                    selected && focused -> scheme.primary.copy(alpha = 0.16f)
                    selected -> scheme.primary.copy(alpha = 0.08f)
                    focused -> scheme.surfaceVariant
                    else -> Color.Transparent
                },
            )
            .then(if (focused) Modifier.border(1.5.dp, scheme.primary, RoundedCornerShape(9.dp)) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.DirectionCenter)) {
                    // Fires on key release rather than press, and returning true consumes the
                    // event so it goes no further.
                    onClick()
                    true
                } else {
                    // Other keys, such as direction keys, are left unconsumed so focus can still
                    // move between rows.
                    false
                }
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(28.dp).clip(RoundedCornerShape(7.dp)).background(kindColor.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (playlist.type == PlaylistType.XTREAM) Icons.Filled.VideoLibrary else Icons.Filled.LiveTv,
                null,
                modifier = Modifier.size(15.dp),
                tint = kindColor,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // Names may wrap to two lines here, unlike the single-line summary row.
            Text(
                playlist.name,
                color = if (selected) scheme.primary else scheme.onSurface,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            // Menu rows always name the type, e.g. "1,204 channels · M3U", whatever showKindBadge
            // is on the picker.
            Text(
                text = "${formatCount(playlist.channelCount)} channels · ${if (playlist.type == PlaylistType.XTREAM) "Xtream" else "M3U"}",
                color = scheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Only the selected row reserves space for the trailing check icon.
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "Active playlist", modifier = Modifier.size(18.dp), tint = scheme.primary)
        }
    }
}

/**
 * The last menu entry. With playlists it reads "Manage playlists"; without them it reads "Add a
 * playlist". Its clickable modifier is enabled only when hasPlaylists is true.
 */
@Composable
private fun ManagePlaylistsRow(hasPlaylists: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(
                when {
                    // The primary tint on focus applies only when playlists exist; otherwise focus
                    // shows the neutral surface colour.
                    focused && hasPlaylists -> scheme.primary.copy(alpha = 0.14f)
                    focused -> scheme.surfaceVariant
                    else -> Color.Transparent
                },
            )
            .then(if (focused) Modifier.border(1.5.dp, scheme.primary, RoundedCornerShape(9.dp)) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = hasPlaylists, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The accent colour moves from the icon to the text when there are no playlists, so the
        // add prompt stands out.
        Icon(Icons.Filled.Settings, null, Modifier.size(16.dp), tint = if (hasPlaylists) scheme.primary else scheme.onSurfaceVariant)
        Text(
            if (hasPlaylists) "Manage playlists" else "Add a playlist",
            color = if (hasPlaylists) scheme.onSurface else scheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Groups digits by the default locale, e.g. 1204 becomes "1,204" in an English locale. A new
 * formatter is created on each call.
 */
internal fun formatCount(value: Int): String = NumberFormat.getIntegerInstance().format(value)
