package vip.medie.mplayer.ui.screens

// Default per-item content type: none.
object PlaylistsScreenItemNoContentType : (Any?) -> Any? {
        /**
         * One shared instance that ignores the item and always answers null.
         */
        override fun invoke(item: Any?): Any? = null
    }
