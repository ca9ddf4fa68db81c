package vip.medie.mplayer.ui.screens

// Maps a group filter chip index to the content type of the group at that index.
internal class GuideScreenFilterContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
