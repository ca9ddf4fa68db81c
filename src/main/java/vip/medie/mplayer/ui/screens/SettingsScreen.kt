/*
 * Settings screen as a LazyColumn of cards for playback, visibility, PIN protection and the
 * library. Each edit writes through vm.updateSettings with a copy of the current settings. Two
 * local states, `pinSheet` and `dialog`, each pick at most one sheet, which is drawn after the
 * Scaffold. PinDialog is shared by all four PIN flows: each flow supplies its field labels and a
 * check that returns an error message or null. The fixed labels and slots come from
 * SettingsScreenSingletons, imported as S.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import vip.medie.mplayer.ui.components.GroupProtectionDialog
import vip.medie.mplayer.ui.components.ProtectionDialog
import vip.medie.mplayer.ui.components.VisibilityDialog
import vip.medie.mplayer.vm.MainViewModel
import vip.medie.mplayer.vm.UiState
import vip.medie.mplayer.ui.screens.SettingsScreenSingletons as S

/**
 * Picks which PIN flow is open, if any. Each flow has its own fields and checks below.
 */
private enum class PinSheet { SET, CHANGE, REMOVE, UNLOCK }
/**
 * Picks which non-PIN dialog is open, if any.
 */
private enum class SettingsDialog { VISIBILITY, PROTECTED_CHANNELS, PROTECTED_GROUPS, CLEAR }

/** Playback options, channel visibility, PIN protection and clearing the catalog. */
@Composable
fun SettingsScreen(vm: MainViewModel, state: UiState) {
    val s = state.settings
    // A non-blank stored hash counts as having a PIN. That decides which buttons the PIN card
    // shows.
    val hasPin = s.channelPinHash.isNotBlank()
    // Seeded from bufferMs only on first composition. Later changes to bufferMs do not reset the
    // text.
    var buffer by remember { mutableStateOf(s.bufferMs.toString()) }
    var pinSheet by remember { mutableStateOf<PinSheet?>(null) }
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    // Maps playlist id to name for the visibility and protection dialogs. It is rebuilt only when
    // the playlists change.
    val playlistNames = remember(state.playlists) { state.playlists.associate { it.id to it.name } }

    // The top bar slot is a shared lambda from S.
    Scaffold(topBar = S.settingsTopAppBar) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                SettingsCard("Playback") {
                    // Each keystroke saves the user agent at once.
                    OutlinedTextField(
                        value = s.userAgent,
                        onValueChange = { vm.updateSettings(state.settings.copy(userAgent = it)) },
                        label = S.userAgentLabel,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Only whole numbers are saved; the field keeps what was typed meanwhile.
                    OutlinedTextField(
                        value = buffer,
                        onValueChange = { v ->
                            buffer = v
                            v.toIntOrNull()?.let { vm.updateSettings(state.settings.copy(bufferMs = it)) }
                        },
                        label = S.bufferLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Toggling saves loadEpgOnSync straight away.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Load guide on sync", Modifier.weight(1f))
                        Switch(
                            checked = s.loadEpgOnSync,
                            onCheckedChange = { vm.updateSettings(state.settings.copy(loadEpgOnSync = it)) },
                        )
                    }
                }
            }
            item {
                SettingsCard("Visibility") {
                    // Counts hidden groups and hidden channels together, so 2 groups and 3
                    // channels show "5 hidden".
                    Text("${s.hiddenGroups.size + s.hiddenChannels.size} hidden", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    OutlinedButton(onClick = { dialog = SettingsDialog.VISIBILITY }) { Text("Show / hide") }
                }
            }
            item {
                SettingsCard("PIN protection") {
                    // Without a PIN only "Set PIN" is offered. With one, the card offers lock or
                    // unlock, change, remove and the two protection lists.
                    if (!hasPin) {
                        Button(onClick = { pinSheet = PinSheet.SET }) { Text("Set PIN") }
                    } else {
                        // When protected content is unlocked, the button locks it straight away.
                        // Otherwise it opens the unlock sheet.
                        if (state.unlockedProtected) {
                            Button(onClick = { vm.lockProtected() }, content = S.lockNowLabel)
                        } else {
                            Button(onClick = { pinSheet = PinSheet.UNLOCK }) { Text("Unlock") }
                        }
                        OutlinedButton(onClick = { pinSheet = PinSheet.CHANGE }, content = S.changePinLabel)
                        OutlinedButton(onClick = { pinSheet = PinSheet.REMOVE }, content = S.removePinLabel)
                        OutlinedButton(onClick = { dialog = SettingsDialog.PROTECTED_CHANNELS }) {
                            Text("Protected channels (${s.protectedChannels.size})")
                        }
                        OutlinedButton(onClick = { dialog = SettingsDialog.PROTECTED_GROUPS }) {
                            Text("Protected groups (${s.protectedGroups.size})")
                        }
                    }
                }
            }
            // Opens a confirmation first. The catalog is cleared only from that dialog.
            item {
                SettingsCard("Library") {
                    OutlinedButton(onClick = { dialog = SettingsDialog.CLEAR }, content = S.clearImportedChannelsLabel)
                }
            }
            // A fixed description block from S, drawn as the last list item.
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), content = S.settingsPanelDescription)
                }
            }
        }
    }

    // Each lambda unpacks the field values in label order. PinDialog makes one value per label, so
    // the list is always long enough to unpack. The sheet closes only when its lambda returns
    // null.
    when (pinSheet) {
        // setChannelPin is given null for the current PIN because none exists yet. A false result
        // shows the 4-to-8-digit message.
        PinSheet.SET -> PinDialog(listOf(S.pinDigitsLabel), S.savePinButtonLabel, S.cancelPinSheetButtonLabel,
            onDismiss = { pinSheet = null }) { (pin) ->
            if (vm.setChannelPin(null, pin)) null else "The PIN must have 4 to 8 digits."
        }
        // The current PIN is checked first, then the two new entries are compared. setChannelPin
        // runs only if both checks pass, so a wrong current PIN is reported before a mismatch.
        PinSheet.CHANGE -> PinDialog(listOf(S.currentPinLabel, S.newPinLabel, S.confirmNewPinLabel), S.savePinButtonLabel,
            S.cancelPinChangeButtonLabel, onDismiss = { pinSheet = null }) { (current, new, confirm) ->
            when {
                !vm.verifyChannelPin(current) -> "Wrong PIN."
                new != confirm -> "The new PINs do not match."
                !vm.setChannelPin(current, new) -> "The PIN must have 4 to 8 digits."
                else -> null
            }
        }
        // clearChannelPin decides from the entered PIN. A false result is shown as a wrong PIN.
        PinSheet.REMOVE -> PinDialog(listOf(S.currentPinLabel), S.removePinLabel, S.cancelPinChangeButtonLabel,
            onDismiss = { pinSheet = null }) { (current) ->
            if (vm.clearChannelPin(current)) null else "Wrong PIN."
        }
        // A correct PIN unlocks protected content and closes the sheet.
        PinSheet.UNLOCK -> PinDialog(listOf(S.currentPinLabel), { Text("Unlock") }, S.cancelPinSheetButtonLabel,
            onDismiss = { pinSheet = null }) { (pin) ->
            if (vm.unlockProtected(pin)) null else "Wrong PIN."
        }
        null -> {}
    }

    // At most one of these dialogs is shown at a time. Each one's dismiss sets `dialog` back to
    // null.
    when (dialog) {
        // The toggle and clear-all actions go straight to the view model. The dialog reads the
        // current settings to show what is hidden.
        SettingsDialog.VISIBILITY -> VisibilityDialog(
            channels = state.channels,
            playlistNames = playlistNames,
            settings = s,
            onToggleGroup = vm::toggleGroupHidden,
            onToggleChannel = vm::toggleChannelHidden,
            onClearAll = vm::clearHidden,
            onDismiss = { dialog = null },
        )
        // Shows the protected channel ids from settings, and toggles them through the view model.
        SettingsDialog.PROTECTED_CHANNELS -> ProtectionDialog(
            channels = state.channels,
            playlistNames = playlistNames,
            protectedIds = s.protectedChannels,
            onToggle = vm::toggleProtectedChannel,
            onDismiss = { dialog = null },
        )
        // Offers each non-blank group name once, sorted, and recomputes only when the channel list
        // changes.
        SettingsDialog.PROTECTED_GROUPS -> GroupProtectionDialog(
            groups = remember(state.channels) { state.channels.map { it.group }.filter { it.isNotBlank() }.distinct().sorted() },
            protectedGroups = s.protectedGroups,
            onToggle = vm::toggleProtectedGroup,
            onDismiss = { dialog = null },
        )
        // Confirming calls clearCatalog and then closes the dialog. Cancel and outside tap only
        // close it.
        SettingsDialog.CLEAR -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = S.clearImportedChannelsTitle,
            text = S.clearImportedChannelsMessage,
            confirmButton = { TextButton(onClick = { vm.clearCatalog(); dialog = null }, content = S.clearButtonLabel) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = S.cancelDialogButtonLabel) },
        )
        null -> {}
    }
}

/**
 * A titled card whose content is stacked with 8 dp spacing below the bold title.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** One PIN field per label. [onSubmit] returns null on success, which closes the sheet, or the message to show. */
@Composable
private fun PinDialog(
    labels: List<@Composable () -> Unit>,
    confirmLabel: @Composable RowScope.() -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onSubmit: (List<String>) -> String?,
) {
    // Holds one empty string per label. It is sized once, so the label count must stay fixed while
    // the sheet is open.
    val values = remember { mutableStateListOf(*Array(labels.size) { "" }) }
    // Any edit clears the error. A new error appears only on the next confirm.
    var error by remember { mutableStateOf<String?>(null) }
    // Confirm stores onSubmit's result as the error, and closes through onDismiss only when that
    // result is null. Fields are masked and use a numeric password keyboard.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(
                        value = values[i],
                        onValueChange = { values[i] = it; error = null },
                        label = label,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
                // Shown under the fields until the next edit or submit.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { error = onSubmit(values.toList()); if (error == null) onDismiss() }, content = confirmLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissLabel) },
    )
}
