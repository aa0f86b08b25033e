/*
 * Passes track and point operations to TrackDao as suspend calls, plus one Flow of the latest
 * point. startTrack returns the id that TrackDao.insertTrack gives back. The other methods take
 * that value as trackId.
 */
package com.daltator.tracker

import kotlinx.coroutines.flow.Flow

class TrackingRepository(private val dao: TrackDao) {

    suspend fun startTrack(name: String, startTime: Long): Long {
        // Only name and startTime are set here; endTime keeps the entity's default until stopTrack
        // copies one in.
        return dao.insertTrack(TrackEntity(name = name, startTime = startTime))
    }

    suspend fun stopTrack(trackId: Long, endTime: Long) {
        // An unknown id makes stopping a no-op instead of an error.
        val current = dao.trackById(trackId) ?: return
        dao.updateTrack(current.copy(endTime = endTime))
    }

    suspend fun addPoint(point: TrackPointEntity) {
        dao.insertPoint(point)
    }

    fun lastPointFlow(trackId: Long): Flow<TrackPointEntity?> {
        return dao.lastPointForTrack(trackId)
    }

    suspend fun pointsForTrack(trackId: Long): List<TrackPointEntity> {
        return dao.pointsForTrack(trackId)
    }

    suspend fun lastTrack(): TrackEntity? {
        return dao.lastTrack()
    }

    suspend fun trackById(trackId: Long): TrackEntity? {
        return dao.trackById(trackId)
    }

    suspend fun countTracksBetween(start: Long, end: Long): Int {
        return dao.countTracksBetween(start, end)
    }

    suspend fun allTracks(): List<TrackEntity> {
        return dao.allTracks()
    }

    suspend fun deleteTrack(trackId: Long) {
        // Points are removed before their track so that no point rows are left for a track id that
        // no longer exists.
        dao.deletePointsForTrack(trackId)
        dao.deleteTrackById(trackId)
    }
}
