package com.daltator.tracker

/**
 * Defaults describe an empty track: zero totals, null last and smoothed positions until a first
 * point arrives, and lastPointId -1 so any real point id counts as new. Being a data class,
 * updates are made with copy, so each update yields a new snapshot.
 */
data class TrackStats(
    val totalDistanceMeters: Double = 0.0,
    val skiDistanceMeters: Double = 0.0,
    val skiVerticalMeters: Double = 0.0,
    val skiSlopeDegrees: Double = 0.0,
    val maxSlopeDegrees: Double = 0.0,
    val maxSpeedMps: Float = 0f,
    val maxAltitudeMeters: Double? = null,
    // internal tracking
    val lastPointId: Long = -1L,
    val lastTime: Long? = null,
    val lastLat: Double? = null,
    val lastLon: Double? = null,
    val lastAltitude: Double? = null,
    val smoothLat: Double? = null,
    val smoothLon: Double? = null,
    val smoothAlt: Double? = null,
    val inRun: Boolean = false,
    val runAccumDropMeters: Double = 0.0,
    val idleSeconds: Double = 0.0,
    val runsCount: Int = 0,
    // pending (candidate run) counters
    val pendingDistanceMeters: Double = 0.0,
    val pendingVerticalMeters: Double = 0.0,
    val pendingDownPoints: Int = 0,
    val pendingDurationSeconds: Double = 0.0,
    val pendingIdleSeconds: Double = 0.0,
    // live current run info
    val runStartAltitudeMeters: Double? = null, // altitude at the start of the current run
    val runCurrentNetVerticalMeters: Double = 0.0, // net vertical since run start
    val runDurationSeconds: Double = 0.0, // duration of current run (seconds)
    val runDistanceMeters: Double = 0.0 // distance of current run (meters)
)
