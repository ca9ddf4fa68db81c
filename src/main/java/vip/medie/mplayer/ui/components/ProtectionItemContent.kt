/*
 * Renders the channel row at a lazy-list index, looking up its playlist's name, marking it
 * protected when its id is in the set, and binding the toggle to that id.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vip.medie.mplayer.data.Channel

/** Lazy list item content that renders one protectable channel row. */
public class ProtectionItemContent(
    private val items: List<Channel>,
    private val playlistNames: Map<String, String?>,
    private val protectedIds: Set<String>,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // A missing playlist entry or a null name both fall back to an empty string, and the
        // remembered callback is rebuilt only when onToggle or channel changes.
        ProtectionRow(
            channel,
            playlistNames[channel.playlistId] ?: "",
            channel.id in protectedIds,
            remember(onToggle, channel) { { onToggle(channel.id) } },
        )
    }
}
