/*
 * Maps a list index to its item's key for lazy group lists.
 */
package vip.medie.mplayer.ui.screens

internal class GroupItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
