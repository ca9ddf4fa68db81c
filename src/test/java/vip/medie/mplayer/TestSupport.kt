package vip.medie.mplayer

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.vm.MainViewModel

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Forgets the AndroidViewModelFactory that an earlier test cached with its own Application (Robolectric keeps
 * statics between tests), so MainViewModel gets this test's app and files: @get:Rule(order = 0), before the app's rule.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** The view model the app's screens share (AppRoot takes it from the activity). */
val AppRule.vm: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Adds a playlist of the local stub server as the add dialog does, and waits until its sync has finished. */
fun AppRule.addPlaylist(type: PlaylistType) {
    runOnUiThread {
        if (type == PlaylistType.M3U) vm.addPlaylist("Stub M3U", type, StubServer.url("/playlist.m3u"), epgUrl = StubServer.url("/epg.xml"))
        else vm.addPlaylist("Stub Xtream", type, StubServer.base, "demo", "secret")
    }
    waitUntil(30_000) { vm.state.value.let { it.syncingId == null && it.channels.isNotEmpty() } }
}

fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
