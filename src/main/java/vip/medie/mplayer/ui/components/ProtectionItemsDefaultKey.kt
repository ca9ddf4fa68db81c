/*
 * Key function that answers null for any item it is given.
 */
package vip.medie.mplayer.ui.components

public object ProtectionItemsDefaultKey : (Any?) -> Nothing? {
    public override fun invoke(item: Any?): Nothing? = null
}
