package vip.medie.mplayer.ui.components

// Default content type for the channel rows: none.
internal object VisibilityDialogNoKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
