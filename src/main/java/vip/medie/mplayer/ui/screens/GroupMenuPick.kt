/*
 * When invoked, stores this item in the shared group menu state.
 */
package vip.medie.mplayer.ui.screens

import androidx.compose.runtime.MutableState

internal class GroupMenuPick(private val item: String, private val groupMenu: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        groupMenu.value = item
    }
}
