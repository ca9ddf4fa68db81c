package vip.medie.mplayer.ui.components

// Maps a list index to the key of the item at that index.
class ItemKeyLambda2(
    private val keyFn: (Any?) -> Any?,
    private val listSource: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie in 0 until listSource.size, or the list lookup throws; for list [a,
        // b] and index 1 the result is keyFn(b).
        val item = listSource[index]
        return keyFn(item)
    }
}
