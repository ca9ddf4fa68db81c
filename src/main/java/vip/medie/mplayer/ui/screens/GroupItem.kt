/*
 * Renders the sidebar row for the group at a given index, showing its count (zero when the map has
 * no entry) and marking it selected when it equals the current browse group.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.medie.mplayer.vm.MainViewModel

internal class GroupItem(
    private val items: List<String>,
    private val groupCounts: Map<String, Int>,
    private val group: String,
    private val vm: MainViewModel,
    private val groupMenu: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // The toggle is remembered with the current group as a key because it compares against the
        // group captured when it was built.
        SidebarItem(label = g, selected = group == g, onClick = remember(vm, group, g) { BrowseGroupToggle(vm, group, g) }, count = groupCounts[g] ?: 0, onMore = remember(g) { GroupMenuPick(g, groupMenu) })
    }
}
