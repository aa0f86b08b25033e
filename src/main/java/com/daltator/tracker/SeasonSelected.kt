/*
 * Callback that stores the given season string as the shared selected-season state; ClearSeason
 * resets it to null.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

/** Selects a season. */
internal class SeasonSelected(
    private val selectedSeasonState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(season: String) {
        selectedSeasonState.value = season
    }
}
