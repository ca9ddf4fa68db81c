/*
 * Checks that a fresh launch of MainActivity lands on the welcome screen, with the labels of all
 * five destinations on screen.
 */
package vip.medie.mplayer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 runs before the compose rule, so the cached factory is cleared before MainActivity
     * makes its view model.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeWithTheFiveDestinations() {
        app.waitForText("Welcome to MPlayer")
        listOf("Home", "Browse", "Favorites", "Settings", "Manage Playlists").forEach {
            app.onNodeWithText(it).assertIsDisplayed()
        }
    }
}
