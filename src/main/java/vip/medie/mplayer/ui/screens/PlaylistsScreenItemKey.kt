/*
 * Maps an index to its item's key through the given function.
 */
package vip.medie.mplayer.ui.screens

class PlaylistsScreenItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
