package vip.medie.mplayer.ui.screens

import vip.medie.mplayer.vm.MainViewModel

// Browses the group, or clears the browse group when that group is already selected.
internal class BrowseGroupToggle(private val vm: MainViewModel, private val group: String, private val item: String) :
    () -> Unit {
    override fun invoke() {
        // Compares with the group captured at construction, not the current browse group.
        vm.setBrowseGroup(if (group == item) null else item)
    }
}
