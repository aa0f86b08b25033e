/*
 * A no-argument callback that, in one coroutine, fills the run and lift-ride states from
 * view-model snapshots one after the other and only then switches the screen.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads run + lift ride summaries, then switches to the Lifts screen. */
internal class LoadSummaries(
    private val scope: CoroutineScope,
    private val viewModel: TrackingViewModel,
    private val runSummariesState: MutableState<List<RunSummary>>,
    private val liftRidesState: MutableState<List<LiftRideSummary>>,
    private val currentScreenState: MutableState<AppScreen>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runSummariesState.value = viewModel.loadRunSummariesSnapshot()
            liftRidesState.value = viewModel.loadLiftRidesSnapshot()
            // Set last so the Lifts screen appears only after both lists have been assigned.
            currentScreenState.value = AppScreen.Lifts
        }
    }
}
