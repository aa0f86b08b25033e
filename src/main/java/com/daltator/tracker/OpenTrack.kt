/*
 * A no-argument callback that sets the shared screen state to the Track screen.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

/** Navigates to the Track screen. */
internal class OpenTrack(
    private val currentScreenState: MutableState<AppScreen>,
) : () -> Unit {
    override fun invoke() {
        currentScreenState.value = AppScreen.Track
    }
}
