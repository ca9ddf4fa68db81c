/*
 * Turns a per-item key function into an index lookup, reading items[index] before applying it.
 */
package vip.medie.mplayer.ui.components

public class ProtectionItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    public override fun invoke(index: Int): Any = key(items[index])
}
