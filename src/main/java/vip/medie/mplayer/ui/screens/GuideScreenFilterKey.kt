package vip.medie.mplayer.ui.screens

// Maps a group filter chip index to the key of the group at that index.
internal class GuideScreenFilterKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
