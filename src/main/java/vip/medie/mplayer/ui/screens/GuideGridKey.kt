package vip.medie.mplayer.ui.screens

// Maps an EPG-grid row index to the key of the channel at that index.
internal class GuideGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
