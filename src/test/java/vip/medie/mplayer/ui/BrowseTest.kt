/*
 * Drives Home, Browse and Favorites on a simulated phone screen after a stub playlist has been
 * synced. Helpers click the first match of a text, wait for a text to vanish, and compare vertical
 * positions. Two helpers take the next recorded activity start and read its intent. Those intents
 * show what a row click would hand to PlayerActivity: title, channel id and episode queue. One
 * test edits the store directly and then reloads the view model.
 */
package vip.medie.mplayer.ui

import android.content.Intent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.medie.mplayer.FreshApp
import vip.medie.mplayer.MainActivity
import vip.medie.mplayer.MplayerApp
import vip.medie.mplayer.PlayerActivity
import vip.medie.mplayer.addPlaylist
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.decodeQueue
import vip.medie.mplayer.vm
import vip.medie.mplayer.waitForText

// A common phone size: the default 320x470 dp screen shows one row of each list.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Order 0 clears the cached view model factory before order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * A text may appear on several nodes, such as a chip and a row, so the first match is used.
     */
    private fun click(text: String) = app.onAllNodesWithText(text).onFirst().performClick()
    private fun gone(text: String) = app.waitUntil(5_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * next... removes the start from Robolectric's queue and checks that it targets
     * PlayerActivity.
     */
    private fun startedPlayer(): Intent =
        shadowOf(app.activity).nextStartedActivityForResult.intent.also { assertEquals(PlayerActivity::class.java.name, it.component?.className) }
    /**
     * Position in the root's coordinates, used to compare the vertical order of two rows.
     */
    private fun y(text: String) = app.onAllNodesWithText(text).onFirst().fetchSemanticsNode().positionInRoot.y

    @Test
    fun homeBrowsesAKindAndAGroupPlaysAndPinsAndHidesGroups() {
        app.addPlaylist(PlaylistType.XTREAM)
        click("Movies")
        app.waitForText("Drama")
        // The Drama filter must hide Comedy's Paper Lanterns before The Quiet Harbor is clicked.
        click("Drama")
        gone("Paper Lanterns")
        click("The Quiet Harbor")
        assertEquals("The Quiet Harbor", startedPlayer().getStringExtra("title"))
        // Pinned groups come first: Drama before Comedy.
        app.onNodeWithContentDescription("Pin or hide Drama").performClick()
        click("Pin group")
        app.waitUntil(5_000) { y("Drama") < y("Comedy") }
        app.onNodeWithContentDescription("Pin or hide Comedy").performClick()
        click("Hide group")
        // A hidden group leaves the screen entirely, not only its channels.
        gone("Comedy")
    }

    @Test
    fun aGroupNamedAllHasItsOwnRowBesideTheAllRow() {
        app.addPlaylist(PlaylistType.M3U)
        // The stored Sport group is renamed "all", as a playlist may name one, and read back.
        val store = ApplicationProvider.getApplicationContext<MplayerApp>().store
        // Waits until the sync's data is on disk, so the edit below starts from the full catalog.
        app.waitUntil(5_000) { runBlocking { store.load() }.channels.isNotEmpty() }
        runBlocking { store.load().let { d -> store.save(d.copy(channels = d.channels.map { if (it.group == "Sport") it.copy(group = "all") else it })) } }
        // reload makes the view model read the edited store, so the renamed group shows.
        app.runOnUiThread { app.vm.reload() }
        app.waitForText("all")
        // The built-in All row, capitalised, must still be there beside the playlist's own "all"
        // group.
        app.onNodeWithText("All").assertIsDisplayed()
    }

    @Test
    fun browseSearchShowsOnlyMatchingChannels() {
        app.addPlaylist(PlaylistType.M3U)
        click("Browse")
        app.waitForText("Stub News")
        // The only text field on the screen is the search box; lowercase "weath" still matches
        // "Stub Weather", so matching ignores case.
        app.onNode(hasSetTextAction()).performTextInput("weath")
        gone("Stub News")
        app.onNodeWithText("Stub Weather").assertIsDisplayed()
        listOf("Stub Sport", "Stub Arena").forEach { app.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun heartOnARowSavesAFavoriteShownOnTheFavoritesTab() {
        app.addPlaylist(PlaylistType.M3U)
        click("Browse")
        click("Movies")
        app.waitForText("Paper Lanterns")
        // Requiring the heart's parent to hold the title picks that row's own heart among all
        // rows.
        app.onNode(hasContentDescription("Add to favorites") and hasParent(hasText("Paper Lanterns"))).performClick()
        click("Favorites")
        // The Favorites tab labels each kind with its count of favourites, here one movie.
        click("Movies · 1")
        app.waitForText("Paper Lanterns")
        app.onNodeWithText("The Quiet Harbor").assertDoesNotExist()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun seriesFromBrowsePlaysAnEpisodeWithTheEpisodeQueue() {
        app.addPlaylist(PlaylistType.XTREAM)
        click("Browse")
        click("Series")
        app.waitForText("Harbor Tales")
        click("Harbor Tales")
        app.waitForText("S2")
        // A remote's key moves focus onto the first episode, which then shows its Play hint.
        app.onNode(isDialog()).performKeyInput { pressKey(Key.DirectionDown) }
        app.waitForText("Play")
        // Focus moved onto the S2 chip draws it bold.
        app.onNodeWithText("S2").performSemanticsAction(SemanticsActions.RequestFocus)
        val layouts = mutableListOf<TextLayoutResult>()
        // The text node's layout action fills the list with its current layout, which exposes the
        // font weight actually drawn.
        app.onNodeWithText("S2").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(FontWeight.SemiBold, layouts.single().layoutInput.style.fontWeight)
        click("S2")
        app.waitForText("Fog")
        click("Fog")
        val intent = startedPlayer()
        // Episode ids combine the playlist id with the episode's id on the panel.
        assertEquals(app.vm.state.value.playlists.single().id.let { "xt:$it:episode:3021" }, intent.getStringExtra("channelId"))
        // The queue holds the whole season in order, not only the clicked episode; each name
        // carries a prefix up to " · ", stripped here.
        assertEquals(listOf("The Pier", "Low Tide", "Fog"), decodeQueue(intent.getStringExtra("episodeQueueJson")).map { it.name.substringAfter(" · ") })
    }
}
