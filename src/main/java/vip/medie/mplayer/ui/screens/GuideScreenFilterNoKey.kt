package vip.medie.mplayer.ui.screens

// Default content type for the group filter chips: none.
internal object GuideScreenFilterNoKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so all chips share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
