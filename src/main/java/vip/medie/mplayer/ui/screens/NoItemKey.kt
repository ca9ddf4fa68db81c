/*
 * Key function that returns null for any item it is given.
 */
package vip.medie.mplayer.ui.screens

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
