package vip.medie.mplayer.ui.screens

// Maps an EPG-grid row index to the content type of the channel at that index.
internal class GuideGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
