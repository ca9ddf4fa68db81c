/*
 * Returns the content type of the season number at an index.
 */
package vip.medie.mplayer.ui.components

private class SeasonItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
