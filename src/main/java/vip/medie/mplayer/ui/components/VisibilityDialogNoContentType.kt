package vip.medie.mplayer.ui.components

// Default content type for the channel rows: none.
internal object VisibilityDialogNoContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
