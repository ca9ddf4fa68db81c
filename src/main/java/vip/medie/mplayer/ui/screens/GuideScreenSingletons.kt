/*
 * Holds the guide screen's fixed icons and logo placeholders as properties of one object. Each
 * lambda is therefore built once, and every caller passes the same instance rather than a new
 * lambda on each recomposition.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal object GuideScreenSingletons {
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
    val syncPlaylistIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Refresh, "Sync playlist")
    }
    val refreshGuideIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Sync, "Refresh TV guide")
    }
    /**
     * Typed to fit the loading and error slots of a Coil SubcomposeAsyncImage. Both ignore the
     * state argument and show the same fallback logo.
     */
    val logoLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = @Composable { GuideLogoFallback() }
    val logoError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = @Composable { GuideLogoFallback() }
}
