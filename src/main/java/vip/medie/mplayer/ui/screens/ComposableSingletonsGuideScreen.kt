package vip.medie.mplayer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Each lambda is built once and shared, so any composable given one receives the same instance on
 * every recomposition.
 */
internal object ComposableSingletonsGuideScreen {
    val `lambda-1`: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
    val `lambda-2`: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Refresh, "Sync playlist")
    }
    val `lambda-3`: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Sync, "Refresh TV guide")
    }
    /**
     * Loading and error both draw GuideLogoFallback, so a failed logo looks the same as one still
     * loading.
     */
    val `lambda-4`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = @Composable { GuideLogoFallback() }
    val `lambda-5`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = @Composable { GuideLogoFallback() }
}
