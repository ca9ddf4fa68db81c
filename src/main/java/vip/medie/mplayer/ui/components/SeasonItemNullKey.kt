/*
 * A key function that ignores its argument and always returns null.
 */
package vip.medie.mplayer.ui.components

private object SeasonItemNullKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
