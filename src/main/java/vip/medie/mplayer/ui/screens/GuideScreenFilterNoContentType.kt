package vip.medie.mplayer.ui.screens

// Default content type for the group filter chips: none.
internal object GuideScreenFilterNoContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all chips share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
