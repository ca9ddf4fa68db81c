package vip.medie.mplayer.ui.screens

// Default content type for the EPG-grid rows: none.
internal object GuideGridNoContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
