package vip.medie.mplayer.ui.components

/**
 * Maps a grid index to its item, then to the caller's stable key.
 */
internal class ChannelGridKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
