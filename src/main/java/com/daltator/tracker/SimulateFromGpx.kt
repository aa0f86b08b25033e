/*
 * Parses a GPX stream and shows it as an unsaved simulated selection by publishing its stats,
 * duration, elevation series and map points to the model's state; export is turned off.
 */
package com.daltator.tracker

import java.io.InputStream

internal suspend fun TrackingViewModel.simulateFromGpxTrack(name: String, stream: InputStream) {
    val points = parseGpx(stream)
    if (points.isEmpty()) return
    val stats = computeStats(points)
    val start = points.first().time
    val end = points.last().time
    _selectedTrack.value = TrackEntity(
        id = -1,
        name = "Simulated: $name",
        startTime = start,
        endTime = end
    )
    _selectedStats.value = stats
    // Points are not sorted here, so a negative span is clamped to zero: start 5000 and end 3000
    // give 0.
    _selectedDurationMs.value = (end - start).coerceAtLeast(0)
    _selectedElevationSeries.value = buildElevationSeries(points)
    _canExport.value = false
    _mapPoints.value = buildReplayMapPoints(points)
    _simulatedTrackPoints.value = points
}
