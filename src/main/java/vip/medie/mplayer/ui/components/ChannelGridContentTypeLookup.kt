package vip.medie.mplayer.ui.components

/**
 * Maps a grid index to its item, then to the caller's content type.
 */
internal class ChannelGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
