/*
 * Fetches a remote GPX and publishes it as an unsaved simulated selection in the same way as the
 * stream-based simulation. A null fetch or an empty parse leaves every state value as it was.
 */
package com.daltator.tracker

internal suspend fun TrackingViewModel.simulateFromRemoteTrack(item: GpxRemoteItem) {
    fetchRemoteGpx(item.url)?.use { input ->
        val points = parseGpx(input)
        // This returns from the whole function, and use still closes the stream.
        if (points.isEmpty()) return
        val stats = computeStats(points)
        val start = points.first().time
        val end = points.last().time
        _selectedTrack.value = TrackEntity(
            id = -1,
            name = "Simulated: ${item.name}",
            startTime = start,
            endTime = end
        )
        _selectedStats.value = stats
        _selectedDurationMs.value = (end - start).coerceAtLeast(0)
        _selectedElevationSeries.value = buildElevationSeries(points)
        _canExport.value = false
        _mapPoints.value = buildReplayMapPoints(points)
        _simulatedTrackPoints.value = points
    }
}
