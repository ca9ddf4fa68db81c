/*
 * Shows a dialog listing the episodes of a series channel, loaded through the view model and
 * grouped by the season read from each episode's name. Loading starts when the dialog appears for
 * a channel id, and the result goes into local state. toEpisodeEntry then parses each channel, the
 * season list is sorted, and the active season filters what the lazy list of EpisodeRow items
 * shows. A SeasonChip changes the season by writing selectedSeason, and picking a row dismisses
 * the dialog before passing its channel to onPlay. Chips and rows each keep their own focus flag
 * to style keyboard or D-pad focus.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.vm.MainViewModel

/**
 * Matches S, one to three digits, optional whitespace, E, then one to four digits, in any letter
 * case, so "s02 e05" gives the groups "02" and "05".
 */
private val episodeMarkerRegex = Regex("""S(\d{1,3})\s*E(\d{1,4})""", RegexOption.IGNORE_CASE)
/**
 * Strips a leading run of whitespace, hyphens, en or em dashes, middle dots, colons, periods and
 * bullets, so " - Pilot" becomes "Pilot".
 */
private val leadingSeparatorRegex = Regex("""^[\s\-–—·:.•]+""")

@Composable
fun SeriesEpisodesDialog(
    vm: MainViewModel,
    channel: Channel,
    onDismiss: () -> Unit,
    onPlay: (Channel) -> Unit,
) {
    // Keyed on channel.id, so opening the dialog for another channel resets the episodes, the
    // loading flag and the season pick.
    var episodes by remember(channel.id) { mutableStateOf<List<Channel>>(emptyList()) }
    var loading by remember(channel.id) { mutableStateOf(true) }
    var selectedSeason by remember(channel.id) { mutableStateOf<Int?>(null) }

    // With a blank seriesId nothing is requested, loading ends with an empty list, and the dialog
    // shows the no-episodes message.
    LaunchedEffect(channel.id) {
        if (channel.seriesId.isBlank()) { loading = false }
        else vm.loadEpisodes(channel.playlistId, channel.seriesId) { list ->
            episodes = list
            // Cleared inside the callback, after episodes is set, so the spinner stays up until
            // data has arrived.
            loading = false
        }
    }

    // Re-parsed only when a new episode list is assigned, not on every recomposition.
    val parsed = remember(episodes) { episodes.map { it.toEpisodeEntry() } }
    val seasons = remember(parsed) {
        // Season 0 marks a name without a marker (or specials); its chip comes last, so those
        // entries can still be picked while the lowest numbered season stays the default.
        parsed.map { it.season }.distinct().sortedBy { if (it == 0) Int.MAX_VALUE else it }
    }
    // With no pick yet this is the lowest numbered season, or season 0 when it is the only one.
    // It is null only when there are no entries.
    val activeSeason = selectedSeason ?: seasons.firstOrNull()
    // activeSeason is null only when parsed is empty, so the unfiltered branch then returns an
    // empty list.
    val filtered = remember(parsed, activeSeason) {
        if (activeSeason == null) parsed else parsed.filter { it.season == activeSeason }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        modifier = Modifier.widthIn(max = 620.dp),
        title = {
            Column {
                // The series name stays visible in every state, clipped to two lines.
                Text(channel.name, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // Counts are shown only after loading and only when there is at least one episode;
                // for example, 12 entries across seasons 1 and 2 read "12 episodes · 2 seasons".
                if (!loading && parsed.isNotEmpty()) {
                    Text(
                        if (seasons.size > 1) "${parsed.size} episodes · ${seasons.size} seasons"
                        else "${parsed.size} episodes",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        text = {
            when {
                // Loading is checked first, so the empty message cannot flash before the callback
                // runs.
                loading -> Box(Modifier.fillMaxWidth().height(160.dp), Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text("Loading episodes…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                parsed.isEmpty() -> Text("No episodes returned by the panel.")
                else -> Column {
                    // The chip row appears only with two or more seasons; with one season the
                    // filter already holds every entry.
                    if (seasons.size > 1) {
                        LazyRow(
                            contentPadding = PaddingValues(vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Labels come straight from the number, so entries without a marker
                            // get the chip "S0".
                            items(seasons) { season ->
                                SeasonChip(
                                    text = "S$season",
                                    selected = season == activeSeason,
                                    onClick = { selectedSeason = season },
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                    // Focus the first episode when opened or when the season changes.
                    val firstFocus = remember { FocusRequester() }
                    // Keyed on the season and the filtered count, so switching seasons or
                    // receiving a different list moves focus again; runCatching drops any
                    // exception from requestFocus, such as one thrown while the requester is not
                    // yet attached.
                    LaunchedEffect(activeSeason, filtered.size) {
                        runCatching { firstFocus.requestFocus() }
                    }
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Channel ids serve as lazy list keys, so they must be unique within one
                        // season.
                        items(filtered, key = { it.channel.id }) { entry ->
                            EpisodeRow(
                                entry = entry,
                                showSeason = activeSeason == null,
                                modifier = if (entry == filtered.firstOrNull()) Modifier.focusRequester(firstFocus)
                                    else Modifier,
                                onClick = {
                                    onDismiss()
                                    onPlay(entry.channel)
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Draws a pill-shaped season label whose weight, colour and ring reflect selection and focus
 * separately, and calls onClick when tapped or activated.
 */
@Composable
internal fun SeasonChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A percent value of 50 rounds each corner by half the height, which gives the pill shape.
    val shape = RoundedCornerShape(50)
    var focused by remember { mutableStateOf(false) }
    Text(
        text = text,
        fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal,
        color = if (selected || focused) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(shape)
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            )
            // Ring on keyboard/D-pad focus.
            .then(
                if (focused) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape)
                else Modifier
            )
            // Before clickable, so it observes the focus target that clickable adds.
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/**
 * One episode row. When [showSeason] is set and the season is known the badge shows "S2E4";
 * otherwise it shows just the zero-padded episode number ("E04"). The whole row is one
 * focusable clickable target.
 */
@Composable
internal fun EpisodeRow(
    entry: EpisodeEntry,
    showSeason: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The border comes before clip, so the focus ring follows the same rounded shape as the
    // background.
    val shape = RoundedCornerShape(10.dp)
    var focused by remember { mutableStateOf(false) }
    // With showSeason true, season 2 and episode 4 give "S2E4"; otherwise episode 7 gives "E07"
    // and episode 12 gives "E12". Episode 0 gives an empty badge, which is not drawn.
    val badge = when {
        showSeason && entry.season > 0 -> "S${entry.season}E${entry.number}"
        entry.number > 0 -> "E" + entry.number.toString().padStart(2, '0')
        else -> ""
    }
    // The caller's modifier is applied first, so a focusRequester passed in targets the focusable
    // that clickable adds to the whole row.
    Row(
        modifier
            .fillMaxWidth()
            .then(
                if (focused) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape)
                else Modifier
            )
            .clip(shape)
            .background(
                if (focused) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
            )
            // Before clickable, so it observes the focus target that clickable adds.
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows parsed without a marker have episode 0, so they show only a title.
        if (badge.isNotBlank()) {
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    badge,
                    color = if (focused) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // weight(1f) lets the title take the remaining width, which keeps the badge and the "Play"
        // hint from being squeezed.
        Text(
            entry.title,
            modifier = Modifier.weight(1f),
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The hint appears only on the focused row, as a cue that activating it starts playback.
        if (focused) Text(
            "Play", color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 10.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A name without a marker yields season 0, episode 0 and the full name as title. Otherwise the
 * first marker fixes the numbers, while the title comes from the text after the last marker. For
 * example, "Show S01E02-S01E03 Finale" gives season 1, episode 2 and the title "Finale".
 */
private fun Channel.toEpisodeEntry(): EpisodeEntry {
    val matches = episodeMarkerRegex.findAll(name).toList()
    val marker = matches.firstOrNull() ?: return EpisodeEntry(this, 0, 0, name)

    // Prefer the text after the last marker; fall back to the text after the first one.
    var title = name.substring(matches.last().range.last + 1)
        .replace(leadingSeparatorRegex, "")
    // The fallback matters only when the last marker ends the name, as in "S01E01 Pilot S01E02",
    // which yields "Pilot S01E02".
    if (title.isBlank()) title = name.substring(marker.range.last + 1).replace(leadingSeparatorRegex, "")

    // The match is case-sensitive; with group "Show", the title "Show: Pilot" becomes "Pilot".
    val cleaned = if (group.isNotBlank() && title.startsWith(group)) {
        title.removePrefix(group).replace(leadingSeparatorRegex, "")
    } else title

    // Digit groups drop leading zeros, so "05" becomes 5, and a title left blank by the cleanup
    // falls back to the full name.
    return EpisodeEntry(
        channel = this,
        season = marker.groupValues[1].toIntOrNull() ?: 0,
        number = marker.groupValues[2].toIntOrNull() ?: 0,
        title = cleaned.ifBlank { name },
    )
}
