package vip.medie.mplayer.ui.components

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun focusAfterDelay(focusRequester: FocusRequester) {
    // Cancellation during this 60 ms delay skips the focus request entirely.
    delay(60)
    // Best-effort focus grab; any failure is ignored.
    runCatching { focusRequester.requestFocus() }
}
