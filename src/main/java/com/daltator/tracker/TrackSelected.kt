package com.daltator.tracker

import androidx.compose.runtime.MutableState

/** Opens a track: selects it in the view model and switches to the Track screen. */
internal class TrackSelected(
    private val viewModel: TrackingViewModel,
    private val currentScreenState: MutableState<AppScreen>,
) : (Long) -> Unit {
    override fun invoke(trackId: Long) {
        // The track is selected before the screen switches, so the Track screen opens with the
        // selected track already set.
        viewModel.selectTrack(trackId)
        currentScreenState.value = AppScreen.Track
    }
}
