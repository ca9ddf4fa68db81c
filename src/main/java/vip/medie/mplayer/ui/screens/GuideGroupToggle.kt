package vip.medie.mplayer.ui.screens

import androidx.compose.runtime.MutableState

// Toggle lambda: selects item as the group filter, or clears it if item is already selected.
internal class GuideGroupToggle(
    private val item: String,
    private val group: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        // Tapping the selected group again sets null, which clears the group filter.
        group.value = if (group.value == item) null else item
    }
}
