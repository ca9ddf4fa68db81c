/*
 * Maps a list index to its item's content type for lazy year lists.
 */
package vip.medie.mplayer.ui.screens

internal class YearContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
