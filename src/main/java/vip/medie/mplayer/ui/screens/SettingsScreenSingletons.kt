/*
 * Holds the settings screen's fixed texts as composable lambdas stored in one object. Each lambda
 * is created once with the object, and the same instance is passed wherever a Material 3 slot is
 * filled. The receiver type matches the slot it fills: RowScope for button content, ColumnScope
 * for a column body, and no receiver for titles and text-field labels.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

internal object SettingsScreenSingletons {
  val settingsTitle: @Composable () -> Unit = {
    Text(text = "Settings")
  }

  /**
   * Reuses settingsTitle for the title slot. The container color is read from MaterialTheme during
   * composition, so the bar follows whatever color scheme is current.
   */
  val settingsTopAppBar: @Composable () -> Unit = {
    TopAppBar(
      title = settingsTitle,
      colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
      ),
    )
  }

  val userAgentLabel: @Composable () -> Unit = {
    Text(text = "User-Agent")
  }

  val bufferLabel: @Composable () -> Unit = {
    Text(text = "Buffer (ms)")
  }

  val lockNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Lock now")
  }

  val changePinLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Change PIN")
  }

  /**
   * The theme's error color is also used by clearImportedChannelsLabel, which sets these two rows
   * apart from the neutral actions.
   */
  val removePinLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Remove PIN", color = MaterialTheme.colorScheme.error)
  }

  val clearImportedChannelsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Clear imported channels", color = MaterialTheme.colorScheme.error)
  }

  /**
   * Uses a ColumnScope receiver, so it can only be placed in a column-shaped slot, unlike the
   * row-scoped button labels.
   */
  val settingsPanelDescription: @Composable ColumnScope.() -> Unit = {
    Text(
      text = "M3U and Xtream playlists, live TV, movies, series, guide, favorites, channel visibility and PIN protection.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }

  val clearButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Clear")
  }

  val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  val clearImportedChannelsTitle: @Composable () -> Unit = {
    Text(text = "Clear imported channels?")
  }

  val clearImportedChannelsMessage: @Composable () -> Unit = {
    Text(text = "Playlists stay, but every channel, favorite and guide entry is removed.")
  }

  val cancelPinSheetButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * Only the label shows the 4–8 digit range; nothing in this object checks the length of the
   * entered PIN.
   */
  val pinDigitsLabel: @Composable () -> Unit = {
    Text(text = "PIN (4–8 digits)")
  }

  val savePinButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Save PIN")
  }

  val cancelPinChangeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  val currentPinLabel: @Composable () -> Unit = {
    Text(text = "Current PIN")
  }

  val newPinLabel: @Composable () -> Unit = {
    Text(text = "New PIN")
  }

  val confirmNewPinLabel: @Composable () -> Unit = {
    Text(text = "Confirm new PIN")
  }
}
