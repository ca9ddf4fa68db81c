package vip.medie.mplayer.ui.components

// Maps a list index to the content type of the item at that index.
class ItemTypeLambda11(
    private val typeFn: (Any?) -> Any?,
    private val listSource: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie in 0 until listSource.size, or the list lookup throws.
        val item = listSource[index]
        return typeFn(item)
    }
}
