/*
 * Drives the playlist management screen through its dialogs and cards, and checks the view model
 * and the saved store. Adding an M3U or Xtream playlist in the form must sync it, so its channels
 * appear on Home. Picking a free source only fills the form. The last test builds two playlists,
 * then selects, renames, resyncs and deletes the first. Throughout, the active playlist and its
 * saved setting must stay consistent.
 */
package vip.medie.mplayer.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.medie.mplayer.FreshApp
import vip.medie.mplayer.MainActivity
import vip.medie.mplayer.MplayerApp
import vip.medie.mplayer.StubServer
import vip.medie.mplayer.addPlaylist
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.data.Store
import vip.medie.mplayer.vm
import vip.medie.mplayer.waitForText

@RunWith(RobolectricTestRunner::class)
class PlaylistsScreenTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * The empty-state text confirms the test starts with no playlists before the dialog opens.
     */
    private fun openAddDialog() {
        app.onNodeWithText("Manage Playlists").performClick()
        app.waitForText("No playlists yet")
        app.onNodeWithText("Add playlist").performClick()
    }

    /**
     * Fields are found by their label text, so typing goes to the field with that label.
     */
    private fun type(field: String, text: String) = app.onNodeWithText(field).performTextInput(text)

    private fun saveAndSeeOnHome(card: String, home: String) {
        app.onNodeWithText("Save").performClick()
        // The card text also holds more than the given part, hence the substring match.
        app.waitForText(card, substring = true)
        app.onNodeWithText("Home").performClick()
        app.waitForText(home)
    }

    @Test
    fun addsAnM3uPlaylistAndShowsItsChannels() {
        openAddDialog()
        type("Name", "My M3U")
        // With only a name typed, Save stays disabled until the URL is filled.
        app.onNodeWithText("Save").assertIsNotEnabled()
        type("M3U URL", StubServer.url("/playlist.m3u"))
        type("EPG URL (optional)", StubServer.url("/epg.xml"))
        // The card counts all eight entries while Home counts only the four live ones.
        saveAndSeeOnHome("8 channels · M3U", "4 live channels")
        assertEquals("My M3U", app.vm.state.value.playlists.single().name)
    }

    @Test
    fun addsAnXtreamPlaylistAndShowsItsChannels() {
        openAddDialog()
        app.onNodeWithText("Xtream").performClick()
        type("Name", "My Panel")
        type("Server", StubServer.base)
        type("Username", "demo")
        type("Password", "secret")
        saveAndSeeOnHome("channels · Xtream", "4 live channels")
        assertEquals("My Panel", app.vm.state.value.playlists.single().name)
    }

    @Test
    fun pickingAFreeSourceFillsTheForm() {
        openAddDialog()
        app.onNodeWithText("Xtream").performClick()
        app.onNodeWithText("Browse free sources").performScrollTo().performClick()
        app.onNodeWithText("News (iptv-org)").performClick()
        app.onNodeWithText("M3U").assertIsSelected()
        // Picking a source switches the type from Xtream back to M3U and fills both name and URL.
        app.onNodeWithText("Name").assertTextContains("News (iptv-org)")
        app.onNodeWithText("M3U URL").assertTextContains("https://iptv-org.github.io/iptv/categories/news.m3u")
        app.onNodeWithText("Cancel").performClick()
        // Cancel after picking a source must not add a playlist.
        assertEquals(0, app.vm.state.value.playlists.size)
    }

    @Test
    fun selectsEditsSyncsAndDeletesPlaylists() {
        app.addPlaylist(PlaylistType.M3U)
        app.addPlaylist(PlaylistType.XTREAM)
        // Playlists are listed in the order they were added.
        val (m3u, xtream) = app.vm.state.value.playlists
        // The newest playlist is active, and stays so after a restart.
        val store = Store(ApplicationProvider.getApplicationContext<MplayerApp>())
        // The playlist added last becomes active, and that choice reaches the saved settings.
        app.waitUntil(5_000) { runBlocking { store.load() }.settings.activePlaylistId == xtream.id }
        app.onNodeWithText("Manage Playlists").performClick()
        app.waitForText("Stub M3U")
        // The card's centre lies on its Sync button; a user taps the card by its icon.
        app.onNodeWithText("Stub M3U").performTouchInput { click(centerLeft.copy(x = 30f)) }
        app.waitUntil { app.vm.state.value.activePlaylistId == m3u.id }

        // Index 0 is the first card, the M3U playlist, which is also the one selected above.
        app.onAllNodesWithContentDescription("Edit playlist")[0].performClick()
        app.onNodeWithText("Name").performTextReplacement("Renamed")
        app.onNodeWithText("Save").performClick()
        app.waitForText("Renamed")

        // Counts the stub's fetches of the M3U file, so a new sync shows up as a higher count.
        val fetches = { StubServer.requests().count { it.first == "/playlist.m3u" } }
        val before = fetches()
        app.onAllNodesWithContentDescription("Sync playlist")[0].performClick()
        // Both a new fetch and syncingId going back to null are needed; either alone could pass
        // before the sync has finished.
        app.waitUntil(15_000) { fetches() > before && app.vm.state.value.syncingId == null }
        assertEquals("Renamed", app.vm.state.value.playlists.first().name)

        app.onAllNodesWithContentDescription("Delete playlist")[0].performClick()
        app.onNodeWithText("Delete").performClick()
        // The Delete dialog must be confirmed; only then does the playlist count drop to one.
        app.waitUntil { app.vm.state.value.playlists.size == 1 }
        val state = app.vm.state.value
        assertEquals(listOf(xtream.id), state.playlists.map { it.id })
        // Deleting a playlist also removes its channels from state.
        assertEquals(emptyList<String>(), state.channels.filter { it.playlistId == m3u.id }.map { it.name })
        // With the active M3U playlist deleted, the remaining playlist is marked active.
        app.onNodeWithContentDescription("Active playlist").assertExists()
    }
}
