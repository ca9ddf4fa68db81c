/*
 * Runs whole playlist syncs against the stub server through MainViewModel. It checks what lands in
 * state: channels, groups, headers, kinds and guide data. It also checks that the saved files read
 * back equal to that state. A sync can overlap a rename or a delete; those edits must survive its
 * result. addPlaylist from TestSupport performs the first sync and waits for it, so each test
 * starts from a loaded state.
 */
package vip.medie.mplayer.data

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.medie.mplayer.FreshApp
import vip.medie.mplayer.MainActivity
import vip.medie.mplayer.MplayerApp
import vip.medie.mplayer.addPlaylist
import vip.medie.mplayer.vm

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun m3uSyncLoadsChannelsAndGuideAndSurvivesARestart() {
        app.addPlaylist(PlaylistType.M3U)
        val state = app.vm.state.value
        val weather = state.channels.first { it.name == "Stub Weather" }
        assertEquals(listOf("News", "StubAgent/1.0"), listOf(weather.group, weather.userAgent))
        assertEquals(setOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES), state.channels.map { it.kind }.toSet())
        // currentProgram must find a programme, which shows the EPG URL given with the M3U
        // playlist was fetched and matched to the channel.
        assertNotNull(state.currentProgram(weather))
        // There is exactly one playlist, so its channelCount must equal the whole channel list.
        assertEquals(state.channels.size, state.playlists.single().channelCount)
        // A new Store over the same files (as after a restart) reads back what the app saved.
        val saved = AppData(state.playlists, state.channels, state.settings, state.epg)
        // Polled, not checked once, until a fresh Store over the app's files loads an AppData
        // equal to the in-memory state.
        app.waitUntil(10_000) { runBlocking { Store(ApplicationProvider.getApplicationContext<MplayerApp>()).load() } == saved }
    }

    @Test
    fun xtreamSyncGroupsStreamsByCategory() {
        app.addPlaylist(PlaylistType.XTREAM)
        // groupBy keeps the channels' order inside each kind, so the lists below also check
        // ordering.
        val byKind = app.vm.state.value.channels.groupBy({ it.kind }, { it.name to it.group })
        // A live stream whose category is missing goes to the default "Live" group, as movies and series do.
        assertEquals(listOf("Stub News" to "News", "Stub Weather" to "News", "Stub Sport" to "Sport", "Stub Orphan" to "Live"), byKind[MediaKind.LIVE])
        assertEquals(listOf("The Quiet Harbor" to "Drama", "Paper Lanterns" to "Comedy"), byKind[MediaKind.MOVIE])
        assertEquals(listOf("Crime"), byKind[MediaKind.SERIES]?.map { it.second }?.distinct())
    }

    @Test
    fun aSyncKeepsARenameAndADeleteMadeWhileItRuns() {
        app.addPlaylist(PlaylistType.M3U)
        val vm = app.vm
        val playlist = vm.state.value.playlists.single()
        // The main looper is run by hand, so the sync's result reaches the view model.
        val synced = { app.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.syncingId == null } }
        // Both calls run in one UI-thread block, so the rename is applied while the sync just
        // started is still running.
        app.runOnUiThread { vm.sync(playlist.id); vm.updatePlaylist(playlist.copy(name = "Renamed")) }
        synced()
        // The finished sync must not restore the old name.
        assertEquals("Renamed", vm.state.value.playlists.single().name)
        app.runOnUiThread { vm.sync(playlist.id); vm.deletePlaylist(playlist.id) }
        synced()
        // No channels may come back once the sync finishes for the playlist deleted during it.
        assertEquals(emptyList<Channel>(), vm.state.value.channels)
    }
}
