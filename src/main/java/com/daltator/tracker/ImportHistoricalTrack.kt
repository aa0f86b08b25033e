package com.daltator.tracker

import java.io.InputStream

internal suspend fun TrackingViewModel.importHistoricalGpxTrack(name: String, stream: InputStream): Boolean {
    val parsed = parseGpx(stream).sortedBy { it.time }
    // Fewer than two points cannot span a start and end time, so nothing is stored.
    if (parsed.size < 2) return false
    // "run.gpx" becomes "run"; a blank result falls back to a default name.
    val cleanedName = name.substringBeforeLast('.').trim().ifBlank { "Imported Track" }
    val startTime = parsed.first().time
    val endTime = parsed.last().time
    val trackId = repo.startTrack(cleanedName, startTime)
    // Reset the id so each point is stored as a new row of the new track
    parsed.forEach { point ->
        repo.addPoint(point.copy(id = 0L, trackId = trackId))
    }
    // The track is closed with the latest point's time, which sorting guarantees.
    repo.stopTrack(trackId, endTime)
    return true
}
