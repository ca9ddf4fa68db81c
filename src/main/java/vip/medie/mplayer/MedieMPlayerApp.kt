package vip.medie.mplayer

import androidx.compose.runtime.Composable
import vip.medie.mplayer.ui.AppRoot
import vip.medie.mplayer.ui.theme.MPlayerTheme

@Composable
fun MedieMPlayerApp() {
    MPlayerTheme {
        AppRoot()
    }
}
