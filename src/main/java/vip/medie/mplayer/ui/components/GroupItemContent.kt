/*
 * Renders the group row at a lazy-list index, marking it protected when its name is in the set and
 * binding the toggle to that name.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Lazy list item content that renders one protectable group row. */
public class GroupItemContent(
    private val items: List<String>,
    private val protectedGroups: Set<String>,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // The toggle lambda is remembered per onToggle and group, so recomposition reuses one
        // instance until either changes.
        GroupProtectionRow(
            group,
            group in protectedGroups,
            remember(onToggle, group) { { onToggle(group) } },
        )
    }
}
