/*
 * A function object that ignores any argument and always returns null.
 */
package vip.medie.mplayer.ui.components

object NullItemLambda5 : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
