/*
 * Maps each track id to the ski vertical metres computed from that track's stored points.
 */
package com.daltator.tracker

internal suspend fun TrackingViewModel.loadTrackVerticalTotals(trackIds: List<Long>): Map<Long, Double> {
    if (trackIds.isEmpty()) return emptyMap()
    val map = LinkedHashMap<Long, Double>()
    // Duplicate ids are computed once, and the map keeps the order in which each id first appears.
    trackIds.distinct().forEach { trackId ->
        val pts = repo.pointsForTrack(trackId)
        val stats = computeStats(pts)
        map[trackId] = stats.skiVerticalMeters
    }
    return map
}
