/*
 * Builds the app's top-level Compose UI: it picks a TV or phone layout, hosts a navigation graph
 * of five screens, and sends channel taps to the player activity. AppRoot gets the shared
 * MainViewModel and collects its UiState, then passes the model, the state and two click callbacks
 * through AppNavHost to each screen. An error in the state is shown as a toast, and then
 * dismissError is called on the model. Tab items go through navigateToTab, while screens can also
 * push the playlists route directly and leave it with onBack.
 */
package vip.medie.mplayer.ui

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import vip.medie.mplayer.PlayerActivity
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.ui.screens.FavoritesScreen
import vip.medie.mplayer.ui.screens.HomeScreen
import vip.medie.mplayer.ui.screens.PlaylistsScreen
import vip.medie.mplayer.ui.screens.SearchScreen
import vip.medie.mplayer.ui.screens.SettingsScreen
import vip.medie.mplayer.vm.MainViewModel
import vip.medie.mplayer.vm.UiState

/**
 * One tab entry. Its route must equal a composable route in AppNavHost, or the item is never shown
 * as selected.
 */
private data class Destination(val route: String, val label: String, val icon: ImageVector)

/**
 * List order is the order of the items in both the rail and the bottom bar.
 */
private val destinations = listOf(
    Destination("home", "Home", Icons.Filled.Home),
    Destination("search", "Browse", Icons.Filled.Search),
    Destination("favorites", "Favorites", Icons.Filled.Favorite),
    Destination("settings", "Settings", Icons.Filled.Settings),
    Destination("playlists", "Manage Playlists", Icons.Filled.VideoLibrary),
)

@Composable
fun AppRoot() {
    val context = LocalContext.current
    val model: MainViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    val nav = rememberNavController()
    /**
     * Remembered without keys, so the check runs once while this composable stays in the
     * composition.
     */
    val isTv = remember { isTelevision(context) }

    /**
     * Keyed on the error value, so the effect restarts only when the message changes. Each
     * non-null message shows one long toast and then goes back to the model through dismissError.
     */
    LaunchedEffect(state.error) {
        state.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            model.dismissError()
        }
    }

    val backStack by nav.currentBackStackEntryAsState()
    /**
     * This is null until the graph has a current entry, and then no tab is highlighted.
     */
    val currentRoute = backStack?.destination?.route

    // Reload data when the player finishes with RESULT_OK.
    val returnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) model.reload()
    }
    /**
     * State is a remember key, so the lambda is rebuilt on every state change. Without that key it
     * would keep the bufferMs and userAgent from an earlier state. A channel with a blank url does
     * nothing.
     */
    val launchChannel: (Channel, List<String>?) -> Unit = remember(model, returnLauncher, context, state) {
        { ch: Channel, favoriteIds: List<String>? ->
            if (ch.url.isNotBlank()) {
                // Episodes are fetched only for SERIES channels with a non-blank seriesId. For
                // example, a movie gets an empty list and an empty group string, while a series
                // with cached episodes also passes its group.
                val episodes = if (ch.kind == MediaKind.SERIES && ch.seriesId.isNotBlank()) {
                    model.cachedEpisodes(ch.playlistId, ch.seriesId)
                } else emptyList()
                val intent = PlayerActivity.intent(
                    context, ch,
                    state.settings.bufferMs,
                    state.settings.userAgent,
                    favoriteIds ?: emptyList(),
                    episodes,
                    if (episodes.isNotEmpty()) ch.group else "",
                )
                // Starting through the result launcher is what lets a RESULT_OK return trigger
                // model.reload().
                returnLauncher.launch(intent)
            }
        }
    }
    /**
     * Passes null for the favorites, which launchChannel turns into an empty id list.
     */
    val onChannelClick: (Channel) -> Unit = remember(launchChannel) {
        { ch: Channel -> launchChannel(ch, null) }
    }
    /**
     * Only the ids of the given favorites reach the player intent, in the same order as the list.
     */
    val onChannelPlay: (Channel, List<Channel>) -> Unit = remember(launchChannel) {
        { ch: Channel, favorites: List<Channel> -> launchChannel(ch, favorites.map { it.id }) }
    }

    /**
     * Both branches render the same AppNavHost and tab list. Only where the navigation items sit
     * differs.
     */
    if (isTv) {
        // TV layout: navigation rail on the left side
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                NavigationRail(containerColor = MaterialTheme.colorScheme.surface) {
                    // This spacer and the one at the end of the rail have equal weight, so the
                    // items are centred vertically.
                    Spacer(Modifier.weight(1f))
                    destinations.forEach { dest ->
                        val selected = currentRoute == dest.route
                        // Keyed on nav and dest, so each item keeps the same click lambda across
                        // recompositions.
                        val navigate: () -> Unit = remember(nav, dest) {
                            { nav.navigateToTab(dest.route) }
                        }
                        NavigationRailItem(
                            selected = selected,
                            onClick = navigate,
                            icon = { Icon(dest.icon, dest.label) },
                            label = { Text(dest.label, style = MaterialTheme.typography.labelMedium) },
                            colors = NavigationRailItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primary,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }

                // Weight 1f gives the nav host all the width the rail leaves.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    AppNavHost(nav, model, state, isTv, onChannelClick, onChannelPlay)
                }
            }
        }
    } else {
        // Mobile layout: bottom navigation bar
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The scaffold's padding is applied to the content box so screens are not drawn under
            // the bottom bar.
            Scaffold(
                bottomBar = {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                        destinations.forEach { dest ->
                            val selected = currentRoute == dest.route
                            val navigate: () -> Unit = remember(nav, dest) {
                                { nav.navigateToTab(dest.route) }
                            }
                            NavigationBarItem(
                                selected = selected,
                                onClick = navigate,
                                icon = { Icon(dest.icon, dest.label) },
                                label = { Text(dest.label, style = MaterialTheme.typography.labelMedium) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                    selectedTextColor = MaterialTheme.colorScheme.primary,
                                    indicatorColor = MaterialTheme.colorScheme.primary,
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                ),
                            )
                        }
                    }
                }
            ) { padding ->
                Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                    AppNavHost(nav, model, state, isTv, onChannelClick, onChannelPlay)
                }
            }
        }
    }
}

@Composable
private fun AppNavHost(
    nav: NavHostController,
    model: MainViewModel,
    state: UiState,
    isTv: Boolean,
    onChannelClick: (Channel) -> Unit,
    onChannelPlay: (Channel, List<Channel>) -> Unit,
) {
    // This uses plain navigate rather than navigateToTab, so playlists is pushed on top of the
    // current tab, and onBack pops back to that tab. launchSingleTop stops a second copy when
    // playlists is already on top.
    val onOpenPlaylists: () -> Unit = remember(nav) { { nav.navigate("playlists") { launchSingleTop = true } } }
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // All four transitions are None, so screen changes happen with no animation.
    NavHost(
        navController = nav,
        startDestination = "home",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        // Home and search get the same callbacks: a single channel tap and a way to open
        // playlists.
        composable("home") { HomeScreen(model, state, isTv, onChannelClick, onOpenPlaylists) }
        composable("search") { SearchScreen(model, state, isTv, onChannelClick, onOpenPlaylists) }
        // Only favorites receives onChannelPlay, which passes the favorites list along to the
        // player.
        composable("favorites") { FavoritesScreen(model, state, isTv, onChannelClick, onChannelPlay) }
        composable("playlists") { PlaylistsScreen(model, state, isTv, onBack) }
        // Settings gets no navigation or playback callbacks.
        composable("settings") { SettingsScreen(model, state) }
    }
}

/**
 * Tab switching that keeps one saved back stack per tab. For example, with a stack of home and
 * search, tapping favorites pops search while saving its state, which leaves home and favorites.
 * Tapping search later restores its saved state.
 */
private fun NavHostController.navigateToTab(route: String) {
    navigate(route) {
        // Popping to the graph's start destination, found at runtime, keeps home at the bottom of
        // the stack, so stacks do not grow as tabs are switched.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        // Without restoreState, the state saved by popUpTo would never be brought back.
        restoreState = true
    }
}

private fun isTelevision(context: Context): Boolean {
    // Devices that declare the leanback feature count as TV, whatever their current UI mode.
    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
    val uiMode = context.resources.configuration.uiMode
    // The mask keeps only the UI mode type bits, so other flags in uiMode do not affect the
    // comparison.
    return (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
}
