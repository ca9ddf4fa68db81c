/*
 * Gives every row a null content type, and items[index] still throws for an out-of-range index.
 */
package vip.medie.mplayer

import vip.medie.mplayer.data.Channel

internal class IndexedItemContentType(
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
