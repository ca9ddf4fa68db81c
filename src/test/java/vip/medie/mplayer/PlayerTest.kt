/*
 * Exercises PlayerActivity against the local stub server. Some tests reach the player from Home:
 * play adds the M3U playlist, clicks a channel, and launches the intent Robolectric recorded.
 * Other tests launch the player directly with PlayerActivity.intent. idleUntil advances the main
 * looper while polling, so the player's delayed reconnects and posted work run. The stub's request
 * log is the main evidence: requested filters it by path to show which streams were fetched and
 * with which headers.
 */
package vip.medie.mplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.data.PlaylistType

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Order 0 clears the cached view model factory before order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use asks for the application context of the current test.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<MplayerApp>()

    /** Clicks the channel on Home and starts the PlayerActivity it asked for (Robolectric only records it). */
    private fun play(name: String): Pair<Intent, ActivityScenario<PlayerActivity>> {
        // addPlaylist returns only after the sync has finished and channels exist, so the
        // channel's row is present.
        app.addPlaylist(PlaylistType.M3U)
        app.onAllNodesWithText(name).onFirst().performClick()
        // peek leaves the recorded start in Robolectric's queue; the player is then launched by
        // hand so its result can be read back.
        val intent = shadowOf(app.activity).peekNextStartedActivityForResult().intent
        return intent to ActivityScenario.launchActivityForResult(intent)
    }

    /**
     * Each poll first advances the main looper by 500 ms of simulated time, then checks the
     * condition, for up to 30 seconds.
     */
    private fun idleUntil(condition: () -> Boolean) = app.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        condition()
    }

    /**
     * Each entry is path, User-Agent, Referer, so it.second and it.third below are the two
     * headers.
     */
    private fun requested(path: String) = StubServer.requests().filter { it.first == path }

    // Home's screen stays registered behind the player, so the player's nodes are the last ones found.
    private fun showControls() = app.onAllNodes(isRoot()).onLast().performTouchInput { click(center) }

    @Test
    fun opensAChannelWithItsHeadersAndZapsFromTheList() {
        val (_, player) = play("Stub Weather")
        idleUntil { requested("/m3u/weather.m3u8").isNotEmpty() }
        // The channel's own User-Agent and Referer from the playlist must be sent with its stream
        // request.
        assertEquals("StubAgent/1.0" to StubServer.url("/portal"), requested("/m3u/weather.m3u8")[0].let { it.second to it.third })
        showControls()
        // The title shares a parent with the Back button, which places it in the player's top bar
        // and not in Home's row behind it.
        app.onAllNodesWithText("Stub Weather").onLast().assert(hasAnySibling(hasContentDescription("Back")))
        app.onNodeWithContentDescription("Channel list").performClick()
        // Picking another channel from the in-player list loads its stream in the same activity,
        // seen as a request for the news stream.
        app.onAllNodesWithText("Stub News").onLast().performClick()
        idleUntil { requested("/m3u/news.m3u8").isNotEmpty() }
        player.close()
    }

    @Test
    fun favoriteFromThePlayerReloadsHome() {
        val (intent, player) = play("Stub Weather")
        showControls()
        app.onAllNodesWithContentDescription("Add to favorites").onLast().performClick()
        // The player marks a favourite change through its activity result; the test polls it until
        // it reads RESULT_OK.
        idleUntil { var saved = false; player.onActivity { saved = shadowOf(it).resultCode == Activity.RESULT_OK }; saved }
        app.onNodeWithContentDescription("Back").performClick()
        // Robolectric does not hand results back by itself, so the player's result is delivered to
        // MainActivity by hand, which then must mark the channel as favourite.
        shadowOf(app.activity).receiveResult(intent, player.result.resultCode, player.result.resultData)
        app.waitUntil(10_000) { app.vm.state.value.channels.first { it.name == "Stub Weather" }.favorite }
        player.close()
    }

    @Test
    fun givesUpAfterFiveReconnects() {
        // The stub answers this path with HTTP 404, as the expected toast text shows.
        val gone = Channel(id = "gone", playlistId = "p", name = "Gone", kind = MediaKind.LIVE, url = StubServer.url("/m3u/gone.m3u8"))
        val player = ActivityScenario.launch<PlayerActivity>(PlayerActivity.intent(ctx, gone))
        idleUntil { ShadowToast.getLatestToast() != null }
        // After the retries are used up, the player shows the channel name and a readable error in
        // a toast and finishes.
        assertEquals("Gone: The server answered HTTP 404. Returning to the channel guide.", ShadowToast.getTextOfLatestToast())
        player.onActivity { assertTrue(it.isFinishing) }
        // The first load and five reconnects, each of which ExoPlayer itself tries four times.
        assertEquals(6 * 4, requested("/m3u/gone.m3u8").size)
        player.close()
    }

    @Test
    fun anEndedLiveStreamIsLoadedAgain() {
        // A two-second file stands in for a live stream that ends; the reconnect loads it once more.
        val ending = Channel(id = "ending", playlistId = "p", name = "Ending", kind = MediaKind.LIVE, url = StubServer.url("/m3u/quiet-harbor.mp4"))
        val player = ActivityScenario.launch<PlayerActivity>(PlayerActivity.intent(ctx, ending))
        // At least two requests means the stream was fetched again after playback of the short
        // file ended.
        idleUntil { requested("/m3u/quiet-harbor.mp4").size >= 2 }
        player.close()
    }

    @Test
    fun queueCodecAndPlaybackErrorText() {
        val eps = listOf("E1", "E2").map { Channel(id = it, playlistId = "p", name = it, kind = MediaKind.SERIES, url = StubServer.url("/$it")) }
        // The episode list written into the intent's JSON extra decodes back to an equal list.
        assertEquals(eps, decodeQueue(PlayerActivity.intent(ctx, eps[1], episodes = eps).getStringExtra("episodeQueueJson")))
        // Null, blank and malformed input all decode to an empty queue instead of throwing.
        listOf(null, " ", "{bad").forEach { assertEquals(emptyList<Channel>(), decodeQueue(it)) }
        val http = InvalidResponseCodeException(403, "Forbidden", null, emptyMap(), DataSpec(Uri.parse(StubServer.url("/x"))), ByteArray(0))
        val error = PlaybackException("bad status", http, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // A bad-status playback error whose cause carries response code 403 is turned into a short
        // sentence quoting that code.
        assertEquals("The server answered HTTP 403.", friendlyPlaybackError(error))
    }
}
