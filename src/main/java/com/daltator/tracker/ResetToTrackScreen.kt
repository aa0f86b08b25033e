package com.daltator.tracker

import androidx.compose.runtime.MutableState

/** Resets the app back to the Track screen and clears the season selection. */
internal class ResetToTrackScreen(
    private val currentScreenState: MutableState<AppScreen>,
    private val selectedSeasonState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Both writes happen in one call, so the Track screen shows with no season still selected.
        currentScreenState.value = AppScreen.Track
        selectedSeasonState.value = null
    }
}
