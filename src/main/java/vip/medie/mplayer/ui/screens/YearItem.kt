/*
 * Renders the sidebar row for the year at a given index, labeled with the year, showing its count
 * or zero, and marked selected when it equals the chosen year.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class YearItem(
    private val items: List<Int>,
    private val yearCounts: Map<Int, Int>,
    private val movieYear: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val y = items[index]; SidebarItem(y.toString(), movieYear.value == y, remember(y) { MovieYearToggle(y, movieYear) }, yearCounts[y] ?: 0)
    }
}
