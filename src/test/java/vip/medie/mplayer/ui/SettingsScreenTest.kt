/*
 * Robolectric Compose tests that drive MainActivity through the Settings screen: hiding a channel
 * and restoring it, protecting a group behind a PIN and then unlocking it, sending a custom
 * User-Agent on the next sync, clearing imported channels, and the view model's PIN rules.
 * FreshApp is ordered to apply before the compose rule launches the activity. Most tests first add
 * the stub M3U playlist. They then act through tab and dialog helpers and check either the Home
 * channel count or the view model state.
 */
package vip.medie.mplayer.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.medie.mplayer.FreshApp
import vip.medie.mplayer.MainActivity
import vip.medie.mplayer.StubServer
import vip.medie.mplayer.addPlaylist
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.vm
import vip.medie.mplayer.waitForText

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Requiring a click action makes this match the navigation tab and not a plain label with the
     * same text.
     */
    private fun go(tab: String) = app.onNode(hasText(tab) and hasClickAction()).performClick()
    private fun settings(button: String) {
        go("Settings")
        // The target row may be off screen. Scrolling first brings it into the tree so that the
        // click can find it. A substring match lets a partial label find the button.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(button, substring = true))
        app.onNodeWithText(button, substring = true).performClick()
    }
    private fun inDialog(text: String) = app.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Picks the dialog's text inputs in order, by default the first one.
     */
    private fun field(i: Int = 0) = app.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    @Test
    fun channelHiddenOnHomeIsRestoredFromShowHide() {
        app.addPlaylist(PlaylistType.M3U)
        app.onNodeWithText("Stub News").performTouchInput { longClick() }
        app.onNodeWithText("Hide channel").performClick()
        // The stub playlist gives 4 live channels, as the end of this test shows, so hiding one
        // leaves 3.
        app.waitForText("3 live channels")
        settings("Show / hide")
        inDialog("News · Stub M3U").assertExists()
        inDialog("Stub News").performClick()
        inDialog("Done").performClick()
        go("Home")
        app.waitForText("4 live channels")
    }

    @Test
    fun protectedGroupIsHiddenUntilUnlockedWithThePin() {
        app.addPlaylist(PlaylistType.M3U)
        settings("Set PIN")
        field().performTextReplacement("1234")
        inDialog("Save PIN").performClick()
        settings("Protected groups")
        field().performTextReplacement("Sport")
        app.onNode(hasText("Sport") and hasText("Open")).performClick()
        inDialog("Close").performClick()
        go("Home")
        // Protecting the Sport group takes Home from 4 live channels down to 2.
        app.waitForText("2 live channels")
        go("Browse")
        app.onAllNodesWithText("Stub Sport").assertCountEquals(0)
        settings("Unlock")
        field().performTextReplacement("9999")
        inDialog("Unlock").performClick()
        // A wrong PIN shows the error. The same first field is then reused for the correct PIN.
        inDialog("Wrong PIN.").assertExists()
        field().performTextReplacement("1234")
        inDialog("Unlock").performClick()
        go("Home")
        app.waitForText("4 live channels")
    }

    @Test
    fun userAgentReachesTheNextSyncAndClearEmptiesTheCatalog() {
        app.addPlaylist(PlaylistType.M3U)
        go("Settings")
        app.onNode(hasText("User-Agent") and hasSetTextAction()).performTextReplacement("TestAgent/2.0")
        go("Home")
        val before = StubServer.requests().size
        app.onNodeWithContentDescription("Sync").performClick()
        // The sync is treated as finished once syncingId returns to null, with up to 30 seconds
        // allowed.
        app.waitUntil(30_000) { app.vm.state.value.syncingId == null }
        // Only requests logged after the count above are kept, minus logo fetches. The assertion
        // compares (path, User-Agent) pairs as a set, so order and repeats do not matter.
        val sent = StubServer.requests().drop(before).filterNot { it.first.startsWith("/logo/") }
        assertEquals(setOf("/playlist.m3u" to "TestAgent/2.0", "/epg.xml" to "TestAgent/2.0"), sent.map { it.first to it.second }.toSet())
        settings("Clear imported channels")
        inDialog("Clear").performClick()
        val s = app.vm.state.value
        // Clearing empties the channels but keeps the single playlist, whose channelCount drops to
        // 0.
        assertEquals(listOf(0, 1, 0), listOf(s.channels.size, s.playlists.size, s.playlists.single().channelCount))
    }

    @Test
    fun pinRules() {
        app.waitForText("Welcome to MPlayer")
        val vm = app.vm
        val protected = { vm.state.value.settings.run { protectedGroups + protectedChannels } }
        vm.toggleProtectedGroup("News")
        // Toggling a group before any PIN exists leaves both protected sets empty.
        assertEquals(emptySet<String>(), protected())
        // A new PIN of 3 or 9 digits is rejected, and one of 8 digits is accepted.
        assertEquals(listOf(false, false, true), listOf("123", "123456789", "12345678").map { vm.setChannelPin(null, it) })
        vm.unlockProtected("12345678")
        // Changing the PIN needs the current one: null and a wrong PIN fail, and "12345678"
        // succeeds, so the PIN becomes "1234".
        assertEquals(listOf(false, false, true), listOf(null, "0000", "12345678").map { vm.setChannelPin(it, "1234") })
        vm.toggleProtectedGroup("News")
        vm.toggleProtectedChannel("c1")
        // Protected content reads as locked here, even though unlockProtected was called earlier.
        assertEquals(setOf("News", "c1") to false, protected() to vm.state.value.unlockedProtected)
        // Only the current PIN clears it. Clearing also empties both protected sets and leaves the
        // stored hash as an empty string.
        assertEquals(false, vm.clearChannelPin("12345678"))
        assertEquals(true, vm.clearChannelPin("1234"))
        assertEquals(listOf(emptySet<String>(), ""), listOf(protected(), vm.state.value.settings.channelPinHash))
    }
}
