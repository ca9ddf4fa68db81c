/*
 * Returns the key of the entry found at the given index.
 */
package vip.medie.mplayer.ui.components

private class EpisodeItemKey(
    private val key: (Any) -> Any?,
    private val items: List<EpisodeEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
