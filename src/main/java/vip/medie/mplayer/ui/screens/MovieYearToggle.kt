package vip.medie.mplayer.ui.screens

import androidx.compose.runtime.MutableState

// Selects the year, or clears the selection when that year is already selected.
internal class MovieYearToggle(private val year: Int, private val movieYear: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        val y = movieYear
        // Compares with the state's current value at tap time, so each tap flips the selection.
        y.value = if (y.value == year) null else year
    }
}
