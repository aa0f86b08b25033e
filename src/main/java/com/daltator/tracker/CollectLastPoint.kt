package com.daltator.tracker

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Follows the last point of an active track, or emits a single null when no track is active
internal suspend fun TrackingViewModel.collectLastPoint(collector: FlowCollector<Any?>, id: Any?) {
    // Ids of zero or below mean no active track.
    val trackId = (id as Number).toLong()
    collector.emitAll(if (trackId > 0) repo.lastPointFlow(trackId) else flowOf(null))
}
