/*
 * Returns the key of the season number at an index.
 */
package vip.medie.mplayer.ui.components

private class SeasonItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
