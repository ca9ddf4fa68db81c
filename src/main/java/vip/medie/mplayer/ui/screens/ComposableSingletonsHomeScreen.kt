package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each slot lambda is stored once and reused, so recomposition passes the same instance each time.
 */
internal object ComposableSingletonsHomeScreen {
    val `lambda-1`: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Refresh, "Sync playlist")
    }
    val `lambda-2`: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Sync, "Load EPG")
    }
    /**
     * The LazyItemScope receiver means these headers are passed as lazy-list item content.
     */
    val `lambda-3`: @Composable LazyItemScope.() -> Unit = @Composable { SidebarSection("BROWSE") }
    val `lambda-4`: @Composable LazyItemScope.() -> Unit = @Composable { SidebarSection("YEAR") }
    val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
        Text("Hide group", color = MaterialTheme.colorScheme.error)
    }
    val `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
        Text("Pin & hide group")
    }
    val `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }
    val `lambda-8`: @Composable () -> Unit = @Composable {
        Text("Choose an action for this group.")
    }
    /**
     * The error color marks hiding as the destructive choice, as in the group dialog.
     */
    val `lambda-9`: @Composable RowScope.() -> Unit = @Composable {
        Text("Hide channel", color = MaterialTheme.colorScheme.error)
    }
    val `lambda-10`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }
    val `lambda-11`: @Composable () -> Unit = @Composable {
        // This names Settings → Show / hide; keep it in step if that label changes.
        Text("Hide this channel from MPlayer? You can restore it in Settings → Show / hide.")
    }
}
