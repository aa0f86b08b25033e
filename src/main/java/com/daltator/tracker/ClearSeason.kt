/*
 * Callback object that writes null into the shared season state on each invocation.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

/** Clears the selected season. */
internal class ClearSeason(
    private val selectedSeasonState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedSeasonState.value = null
    }
}
