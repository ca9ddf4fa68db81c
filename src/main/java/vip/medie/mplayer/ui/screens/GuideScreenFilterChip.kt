package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import vip.medie.mplayer.ui.components.BrowseFilterChip
import vip.medie.mplayer.ui.theme.liveAccent

// Item content for the group filter row: one chip per group, selected when it matches the current filter.
internal class GuideScreenFilterChip(
    private val items: List<Any?>,
    private val group: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the item at this index is not a String.
        val g = items[index] as String
        // Reading group.value here recomposes the chip whenever the filter changes.
        BrowseFilterChip(
            g,
            group.value == g,
            remember(g) { GuideGroupToggle(g, group) },
            liveAccent,
        )
    }
}
