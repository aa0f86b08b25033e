/*
 * While tracking, it passes each emitted point to the live stats update. Whenever tracking is off,
 * every emission resets the stats, slope histogram and elevation series.
 */
package com.daltator.tracker

import kotlinx.coroutines.flow.FlowCollector

internal class StatsFlowCollector(private val model: TrackingViewModel) : FlowCollector<TrackPointEntity?> {
    override suspend fun emit(value: TrackPointEntity?) {
        when {
            // A null point during tracking matches neither branch and is ignored.
            model._isTracking.value && value != null -> model.updateStats(value)
            !model._isTracking.value -> {
                model._stats.value = TrackStats()
                model.resetLiveSlopeHistogram()
                model.resetLiveElevationSeries()
            }
        }
    }
}
