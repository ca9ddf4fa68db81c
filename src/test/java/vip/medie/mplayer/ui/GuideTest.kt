/*
 * Covers the live guide in two ways. One test checks from the UI that Home shows a live channel's
 * current programme. The other tests guideSegments directly: it turns a channel's programmes into
 * segments that fill a time window, clipped to the window, with empty segments for gaps.
 */
package vip.medie.mplayer.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.medie.mplayer.FreshApp
import vip.medie.mplayer.MainActivity
import vip.medie.mplayer.addPlaylist
import vip.medie.mplayer.data.EpgProgram
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.ui.screens.GuideSegment
import vip.medie.mplayer.ui.screens.guideSegments
import vip.medie.mplayer.vm
import vip.medie.mplayer.waitForText

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeOnLiveShowsTheCurrentProgrammeInTheGuide() {
        app.addPlaylist(PlaylistType.M3U)
        val state = app.vm.state.value
        // The current programme's title comes from the view model, so the test does not depend on
        // what the stub guide holds at this moment.
        val now = state.currentProgram(state.channels.first { it.name == "Stub News" })!!.title
        app.waitForText("Stub News")
        // A programme may show twice in the window (once now, once later): the first is the current one.
        app.onAllNodesWithText(now).onFirst().assertIsDisplayed()
    }

    @Test
    fun segmentsAreClippedToTheWindowWithGapsBetween() {
        fun p(start: Long, stop: Long) = EpgProgram("c", start, stop, "$start")
        val before = p(0, 50); val over = p(80, 120); val mid = p(140, 160); val tail = p(160, 250)
        // Window 100..200: before ends at 50 and p(210, 300) starts after 200, so both are
        // dropped; over is clipped to start at 100, 120..140 is a gap, and tail is cut at 200.
        assertEquals(
            listOf(GuideSegment(over, 100, 120), GuideSegment(null, 120, 140), GuideSegment(mid, 140, 160), GuideSegment(tail, 160, 200)),
            guideSegments(listOf(before, over, mid, tail, p(210, 300)), 100, 200),
        )
        val first = p(100, 130)
        // A single programme at the window's start leaves the rest of the window, 130..200, as one
        // gap.
        assertEquals(listOf(GuideSegment(first, 100, 130), GuideSegment(null, 130, 200)), guideSegments(listOf(first), 100, 200))
        // A programme past the window's end overlapped by the next one, and one whose start equals its stop, give no empty segment.
        val long = p(150, 250)
        assertEquals(listOf(GuideSegment(null, 100, 150), GuideSegment(long, 150, 200)), guideSegments(listOf(long, p(180, 220)), 100, 200))
        assertEquals(listOf(GuideSegment(null, 100, 200)), guideSegments(listOf(p(130, 130)), 100, 200))
    }
}
