package com.daltator.tracker

/** Summary of one detected run: its drop and distance in metres, speeds in mph and duration. */
data class RunSummary(
    val runNumber: Int,
    val verticalMeters: Double,
    val distanceMeters: Double,
    val maxSpeedMph: Double,
    val averageSpeedMph: Double,
    val durationSeconds: Double
)
