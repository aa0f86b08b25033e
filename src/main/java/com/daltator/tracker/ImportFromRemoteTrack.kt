/*
 * Imports a fetched remote GPX and closes the stream; a null fetch returns false.
 */
package com.daltator.tracker

internal suspend fun TrackingViewModel.importFromRemoteTrack(item: GpxRemoteItem): Boolean {
    return fetchRemoteGpx(item.url)?.use { input ->
        importHistoricalGpx(item.name, input)
    } ?: false
}
