/*
 * Draws the season at a list position as a chip labelled with its number, marked selected when it
 * matches the active season.
 */
package vip.medie.mplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun SeasonItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Int>,
    activeSeason: Int?,
    selectedSeason: MutableState<Int?>,
) {
    val season = items[index]
    // A click writes this season into selectedSeason.
    SeasonChip(
        text = "Season $season",
        selected = season == activeSeason,
        onClick = remember(selectedSeason, season) { SeasonSelectAction(season, selectedSeason) },
    )
}
