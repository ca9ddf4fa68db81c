/*
 * Turns a per-item content-type function into an index lookup by reading items[index] first.
 */
package vip.medie.mplayer.ui.components

public class GroupItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? = contentType(items[index])
}
