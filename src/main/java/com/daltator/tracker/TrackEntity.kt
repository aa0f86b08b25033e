package com.daltator.tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recorded or imported track; endTime stays null while it is being recorded. */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val startTime: Long,
    val endTime: Long? = null
)
