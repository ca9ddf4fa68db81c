/*
 * Maps a list index to its item's content type for lazy group lists.
 */
package vip.medie.mplayer.ui.screens

internal class GroupContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
