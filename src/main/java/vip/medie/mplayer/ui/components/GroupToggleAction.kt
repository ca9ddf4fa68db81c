package vip.medie.mplayer.ui.components

// Toggles the visibility of a whole channel group.
internal class GroupToggleAction(
    private val onToggleGroup: (String) -> Unit,
    private val group: String,
) : () -> Unit {
    /**
     * Forwards the group name itself, so the name acts as the group's identifier.
     */
    override fun invoke() {
        onToggleGroup(group)
    }
}
