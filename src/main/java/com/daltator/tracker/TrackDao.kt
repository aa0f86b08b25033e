/*
 * Room data access for tracks and their points, with one-shot suspend reads and writes plus a Flow
 * that re-emits a track's newest point whenever Room sees the point table change. Tracks are
 * listed with the newest start first, and a track's points oldest first.
 */
package com.daltator.tracker

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    @Insert
    suspend fun insertTrack(track: TrackEntity): Long

    @Update
    suspend fun updateTrack(track: TrackEntity)

    @Query("SELECT * FROM tracks WHERE id = :trackId")
    suspend fun trackById(trackId: Long): TrackEntity?

    @Insert
    suspend fun insertPoint(point: TrackPointEntity)

    /**
     * Points with equal timestamps fall back to the higher row id; the Flow emits null while the
     * track has no points.
     */
    @Query("SELECT * FROM track_points WHERE trackId = :trackId ORDER BY time DESC, id DESC LIMIT 1")
    fun lastPointForTrack(trackId: Long): Flow<TrackPointEntity?>

    @Query("SELECT * FROM track_points WHERE trackId = :trackId ORDER BY time, id")
    suspend fun pointsForTrack(trackId: Long): List<TrackPointEntity>

    @Query("SELECT * FROM tracks ORDER BY startTime DESC, id DESC LIMIT 1")
    suspend fun lastTrack(): TrackEntity?

    @Query("SELECT COUNT(*) FROM tracks WHERE startTime >= :start AND startTime < :end")
    suspend fun countTracksBetween(start: Long, end: Long): Int

    @Query("SELECT * FROM tracks ORDER BY startTime DESC, id DESC")
    suspend fun allTracks(): List<TrackEntity>

    @Query("DELETE FROM track_points WHERE trackId = :trackId")
    suspend fun deletePointsForTrack(trackId: Long)

    /**
     * TrackPointEntity declares no foreign key, so this leaves the track's points in place unless
     * deletePointsForTrack is also called.
     */
    @Query("DELETE FROM tracks WHERE id = :trackId")
    suspend fun deleteTrackById(trackId: Long)
}
