package vip.medie.mplayer

import android.app.Application
import vip.medie.mplayer.data.PlaylistRepository
import vip.medie.mplayer.data.Store

/** Holds the one Store shared by the view models and the player, and the repository over it. */
class MplayerApp : Application() {
    val store: Store by lazy { Store(this) }
    val repository: PlaylistRepository by lazy { PlaylistRepository(this, store) }
}
