package com.daltator.tracker

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One GPS fix of a track: degrees, metres, epoch milliseconds, accuracy in metres and speed in m/s. */
@Entity(tableName = "track_points", indices = [Index("trackId")])
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val trackId: Long,
    val lat: Double,
    val lon: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val speed: Float
)
