/*
 * Hides the Track screen's working overlay after a short pause, but only while no track is
 * selected.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun hideTrackOverlayAfterDelay(
    showTrackWorkingOverlay: MutableState<Boolean>,
    currentScreen: MutableState<AppScreen>,
    selectedTrack: State<TrackEntity?>
) {
    if (showTrackWorkingOverlay.value &&
        currentScreen.value == AppScreen.Track &&
        selectedTrack.value == null
    ) {
        // The conditions are checked once, before the wait, and are not checked again afterwards.
        delay(250)
        showTrackWorkingOverlay.value = false
    }
}
