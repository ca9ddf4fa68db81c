/*
 * Draws a live TV guide. LiveGuidePanel keeps one group selection, filters the channels by it, and
 * fixes one time window that starts on a half-hour boundary. It passes that window and a single
 * `now` to the hour header and to every channel row, so labels, programme blocks and now markers
 * share one scale. GuideChannelRow calls guideSegments to turn a channel's programmes into
 * gap-free pieces. It draws each piece with a width in proportion to its length and lays a now
 * line over the top.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.EpgProgram
import vip.medie.mplayer.ui.components.FavoriteButton
import vip.medie.mplayer.ui.theme.liveAccent
import vip.medie.mplayer.vm.UiState

/**
 * Thirty minutes in milliseconds, 1,800,000; the guide window is aligned to it and sized in it.
 */
private const val HALF_HOUR = 30 * 60_000L

/** Programmes sorted by start, clipped to [windowStart, windowEnd); spans without one become gaps. */
internal fun guideSegments(programs: List<EpgProgram>, windowStart: Long, windowEnd: Long): List<GuideSegment> {
    // A cursor `t` walks from windowStart to windowEnd, and each segment starts where the last one
    // ended, so the output tiles the window with no overlap. For example, with a window of
    // 10:00–12:00 and programmes at 9:30–10:15, 10:30–11:00 and 11:45–12:30, the output is
    // [10:00–10:15], gap [10:15–10:30], [10:30–11:00], gap [11:00–11:45] and [11:45–12:00]. An
    // empty list gives one gap over the whole window.
    val out = mutableListOf<GuideSegment>()
    var t = windowStart
    for (p in programs) {
        // Skips a programme that ends at or before the cursor: one already past, or one wholly
        // covered by the previous segment. This check also ensures every emitted segment has end >
        // start.
        if (p.stop <= maxOf(p.start, t)) continue
        // Stops at the first programme that starts at or after the window end, because the input
        // is taken to be sorted by start.
        if (maxOf(p.start, t) >= windowEnd) break
        // Only a later start leaves a hole to fill. A programme that started before the cursor is
        // clipped to begin at the cursor on the next line.
        if (p.start > t) out += GuideSegment(null, t, p.start)
        val end = minOf(p.stop, windowEnd)
        out += GuideSegment(p, maxOf(p.start, t), end)
        t = end
    }
    // Pads the tail when the last programme ends before the window does, or when there were no
    // programmes.
    if (t < windowEnd) out += GuideSegment(null, t, windowEnd)
    return out
}

/** Live channels as guide rows; wide layouts show three hours, others two. */
@Composable
fun LiveGuidePanel(
    channels: List<Channel>,
    state: UiState,
    wide: Boolean,
    onPlay: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onLongPress: (Channel) -> Unit = {},
) {
    // Holds the selected group name, with null meaning all groups. It has no key, so it outlives
    // changes to the channel list.
    val group = remember { mutableStateOf<String?>(null) }
    // Lists the group names in first-seen order; distinct also keeps the chip keys unique.
    val groups = remember(channels) { channels.map { it.group }.distinct() }
    // A group that is no longer among the channels filters nothing.
    val g = group.value?.takeIf { it in groups }
    // Recomputed only when the channel list or the selected group changes.
    val rows = remember(channels, g) { channels.filter { g == null || it.group == g } }
    // Read on each composition. Nothing here schedules a recomposition, so the window and markers
    // move only when something else recomposes.
    val now = System.currentTimeMillis()
    // Floors to a multiple of 30 minutes since the epoch, for example 10:47 becomes 10:30.
    val windowStart = now - now % HALF_HOUR
    // Wide adds 6 half hours (10:30 to 13:30), and other layouts add 4 (10:30 to 12:30).
    val windowEnd = windowStart + (if (wide) 6 else 4) * HALF_HOUR
    Column(Modifier.fillMaxSize()) {
        // A single group has nothing to filter, so the chip row is left out.
        if (groups.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip renderer, given the group list and the shared selection state, is
                // invoked for each index.
                val chip = GuideScreenFilterChip(groups, group)
                items(
                    groups.size,
                    GuideScreenFilterKey({ it as String }, groups),
                    GuideScreenFilterContentType(GuideScreenFilterNoContentType, groups),
                ) { i -> with(chip) { invoke(i) } }
            }
        }
        // The header gets the same window as the rows, so its labels line up with the programme
        // blocks.
        GuideTimeHeader(windowStart, windowEnd)
        LazyColumn(Modifier.fillMaxSize()) {
            // Every row gets the same `now` and window, so all now markers fall at the same x.
            val row = GuideGridRow(rows, state, windowStart, windowEnd, now, onPlay, onLongPress, onToggleFavorite)
            // Rows are keyed by channel id, and a lazy list needs those keys to be unique. Every
            // row has the same null content type.
            items(
                rows.size,
                GuideGridKey({ (it as Channel).id }, rows),
                GuideGridContentType(GuideGridNoContentType, rows),
            ) { i -> with(row) { invoke(i) } }
        }
    }
}

@Composable
private fun GuideTimeHeader(windowStart: Long, windowEnd: Long) {
    // Remembered, so the formatter and its locale are fixed for the life of this header.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Start padding spans the logo of a row, end padding its favorite button. One label an hour, so
    // labels don't run into each other on phones.
    Row(Modifier.fillMaxWidth().padding(start = 66.dp, end = 60.dp, top = 4.dp, bottom = 4.dp)) {
        // The step is two half hours, so there is one label per hour: 3 in a wide window and 2
        // otherwise. Each label has weight 1 over a whole number of hours, so each one spans
        // exactly one hour. The 66 dp start padding equals the row's 12 dp padding plus the 44 dp
        // logo plus the 10 dp gap.
        for (t in windowStart until windowEnd step 2 * HALF_HOUR) {
            Text(
                fmt.format(Date(t)),
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * One channel row. A tap calls onPlay and a long press calls onHideChannel. It shows the logo, the
 * name above a timeline, and the favorite button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GuideChannelRow(
    channel: Channel,
    programs: List<EpgProgram>,
    windowStart: Long,
    windowEnd: Long,
    now: Long,
    onPlay: (Channel) -> Unit,
    onHideChannel: (Channel) -> Unit,
    onFavorite: (Channel) -> Unit,
) {
    // `now` is not a key: only the colors depend on it, and those are worked out on every
    // composition.
    val segments = remember(programs, windowStart, windowEnd) { guideSegments(programs, windowStart, windowEnd) }
    Row(
        Modifier.fillMaxWidth().height(72.dp)
            .combinedClickable(onClick = { onPlay(channel) }, onLongClick = { onHideChannel(channel) })
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading and error share the placeholder lambdas, so a missing logo draws
        // GuideLogoFallback.
        SubcomposeAsyncImage(
            model = channel.logo,
            contentDescription = channel.name,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)),
            loading = GuideScreenSingletons.logoLoading,
            error = GuideScreenSingletons.logoError,
        )
        // The name sits above the timeline, so the timeline keeps the row's width on narrow screens.
        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 10.dp)) {
            Text(
                channel.name,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Box(Modifier.fillMaxWidth().weight(1f)) {
                Row(Modifier.fillMaxSize()) {
                    segments.forEach { seg ->
                        val p = seg.program
                        // The test uses the programme's own start and stop, not the clipped
                        // segment. A programme that began before the window is still tinted as
                        // airing.
                        val color = when {
                            p == null -> Color.Transparent
                            now >= p.start && now < p.stop -> liveAccent.copy(alpha = 0.28f)
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                        // The weight is the segment's length in milliseconds. A 15-minute piece of
                        // a 2-hour window takes 900,000 / 7,200,000 = 1/8 of the width.
                        // guideSegments yields only positive lengths, which weight requires.
                        Box(
                            Modifier.weight((seg.end - seg.start).toFloat()).fillMaxHeight().padding(1.dp)
                                .clip(RoundedCornerShape(6.dp)).background(color),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // Gaps stay empty and transparent.
                            if (p != null) {
                                Text(
                                    p.title,
                                    Modifier.padding(horizontal = 6.dp),
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                // Now marker: a line at the current time's place in the window.
                val f = ((now - windowStart).toFloat() / (windowEnd - windowStart)).coerceIn(0f, 1f)
                // The outer box spans fraction f of the width, and the 2 dp line sits at its end
                // edge. At 10:47 in a 10:30–12:30 window, f = 17/120 ≈ 0.14.
                Box(Modifier.fillMaxWidth(f).fillMaxHeight()) {
                    Box(Modifier.align(Alignment.CenterEnd).width(2.dp).fillMaxHeight().background(liveAccent))
                }
            }
        }
        // Sits outside the weighted column, so it takes its own width at the row's end.
        FavoriteButton(channel) { onFavorite(channel) }
    }
}

/** Plain placeholder for a channel logo that is loading or failed. */
@Composable
internal fun GuideLogoFallback() {
    // Fills whatever size the image slot gives it, here the 44 dp clipped logo.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.LiveTv, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
