package vip.medie.mplayer.ui.screens

// Default content type for the EPG-grid rows: none.
internal object GuideGridNoKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
