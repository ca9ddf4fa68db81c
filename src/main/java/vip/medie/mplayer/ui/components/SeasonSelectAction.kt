/*
 * A click handler that overwrites the shared selected-season state with its own season number.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.runtime.MutableState

internal class SeasonSelectAction(
    private val season: Int,
    private val selectedSeason: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        selectedSeason.value = season
    }
}
