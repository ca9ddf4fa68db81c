/*
 * Maps an index to its item's content type through the given function.
 */
package vip.medie.mplayer.ui.screens

class PlaylistsScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
