package com.daltator.tracker

/**
 * A run as an index range into the point list, with its time, horizontal distance, vertical drop
 * or gain in metres, and peak speed in m/s.
 */
internal data class RunSegment(
    val startIndex: Int,
    val endIndex: Int,
    val durationSeconds: Double,
    val distanceMeters: Double,
    val verticalMeters: Double,
    val maxSpeedMps: Double
)
