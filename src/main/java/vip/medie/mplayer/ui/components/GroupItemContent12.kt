/*
 * Renders one group row of a lazy list: the group name at the index gets its count and its
 * visibility from the settings' hidden groups, and GroupVisibilityRow receives both along with a
 * remembered toggle action.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vip.medie.mplayer.data.Settings

class GroupItemContent12(
    private val groupList: List<String>,
    private val groupCountMap: Map<String, Int>,
    private val settingsRef: Settings,
    private val toggleHandler: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val groupName = groupList[index]
        // A group missing from the count map shows 0.
        val itemCount = groupCountMap[groupName] ?: 0
        val isVisible = !settingsRef.hiddenGroups.contains(groupName)
        // Recreated only when the handler or the group name changes.
        val onToggle = remember(toggleHandler, groupName) { GroupToggleAction(toggleHandler, groupName) }
        GroupVisibilityRow(
            groupName,
            itemCount,
            isVisible,
            onToggle,
        )
    }
}
