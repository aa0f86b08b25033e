/*
 * Callback that forwards a track id unchanged to the view model's delete method.
 */
package com.daltator.tracker

/** Deletes a track. */
internal class DeleteTrack(
    private val viewModel: TrackingViewModel,
) : (Long) -> Unit {
    override fun invoke(trackId: Long) {
        viewModel.deleteTrack(trackId)
    }
}
