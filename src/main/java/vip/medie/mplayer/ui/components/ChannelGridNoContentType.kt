package vip.medie.mplayer.ui.components

// Default lookup that yields no value for any item.
internal object ChannelGridNoContentType : (Any?) -> Nothing? {
    /**
     * Nothing? fits wherever a lookup returning any nullable type is expected.
     */
    override fun invoke(value: Any?): Nothing? = null
}
