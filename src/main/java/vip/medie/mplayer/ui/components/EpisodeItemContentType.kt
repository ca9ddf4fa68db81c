/*
 * Returns the content type of the entry at the given index.
 */
package vip.medie.mplayer.ui.components

private class EpisodeItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<EpisodeEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
