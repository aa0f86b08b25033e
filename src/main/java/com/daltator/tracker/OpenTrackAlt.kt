/*
 * Behaves like OpenTrack: each call writes the Track screen into the shared screen state.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

/** Navigates to the Track screen. */
internal class OpenTrackAlt(
    private val currentScreenState: MutableState<AppScreen>,
) : () -> Unit {
    override fun invoke() {
        currentScreenState.value = AppScreen.Track
    }
}
