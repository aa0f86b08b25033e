package com.daltator.tracker

/**
 * Index range of one detected lift segment, with its duration and altitude gain.
 */
internal data class LiftSegment(
    val startIndex: Int,
    val endIndex: Int,
    val durationSeconds: Double,
    val gainMeters: Double
)
