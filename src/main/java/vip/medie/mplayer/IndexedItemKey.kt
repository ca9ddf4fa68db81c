/*
 * Builds each lazy-list item key by passing the index and its channel to key.
 */
package vip.medie.mplayer

import vip.medie.mplayer.data.Channel

internal class IndexedItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
