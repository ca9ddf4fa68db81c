/*
 * Keeps the home screen's constant icons, sidebar headers, menu button labels and confirmation
 * messages as object properties, so each lambda exists once and callers reuse the same instance
 * across recompositions. Each value's receiver type decides the slot it fits: LazyItemScope for
 * lazy-list items, RowScope for button-style content, and no receiver for plain slots.
 */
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

internal object HomeScreenSingletons {
    val syncPlaylistIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Refresh, "Sync playlist")
    }
    val loadEpgIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Sync, "Load EPG")
    }
    /**
     * Both headers pass a fixed string to SidebarSection.
     */
    val browseSection: @Composable LazyItemScope.() -> Unit = @Composable { SidebarSection("BROWSE") }
    val yearSection: @Composable LazyItemScope.() -> Unit = @Composable { SidebarSection("YEAR") }
    /**
     * The colour is read from MaterialTheme when the label composes, so it follows the active
     * colour scheme. Both hide actions use the error colour, while the pin and cancel labels keep
     * the default.
     */
    val hideGroupLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Hide group", color = MaterialTheme.colorScheme.error)
    }
    val pinAndHideGroupLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Pin & hide group")
    }
    val cancelGroupMenuLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }
    val groupMenuMessage: @Composable () -> Unit = @Composable {
        Text("Choose an action for this group.")
    }
    val hideChannelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Hide channel", color = MaterialTheme.colorScheme.error)
    }
    val cancelHideChannelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }
    val hideChannelMessage: @Composable () -> Unit = @Composable {
        Text("Hide this channel from MPlayer? You can restore it in Settings → Show / hide.")
    }
}
