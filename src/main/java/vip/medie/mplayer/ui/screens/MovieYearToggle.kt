package vip.medie.mplayer.ui.screens

import androidx.compose.runtime.MutableState

// Selects the year, or clears the selection when that year is already selected.
internal class MovieYearToggle(private val year: Int, private val movieYear: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        // Compares with the state's current value at tap time, so each tap flips the selection.
        movieYear.value = if (movieYear.value == year) null else year
    }
}
