package vip.medie.mplayer.ui.components

// Maps a row index to the content type of the channel at that index.
internal class VisibilityDialogContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
