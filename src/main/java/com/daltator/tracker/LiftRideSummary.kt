package com.daltator.tracker

/**
 * Summary of one lift ride: the climb, speeds and stops recorded for it.
 */
data class LiftRideSummary(
    val liftNumber: Int,
    val ascentMeters: Double,
    val maxSpeedMph: Double,
    val averageSpeedMph: Double,
    val stopCount: Int,
    val totalStoppedSeconds: Double
)
