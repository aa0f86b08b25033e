/*
 * Position fix whose accuracy sets a 0–5 bar count and whose age decides freshness.
 */
package com.daltator.tracker

data class GpsFix(
    val lat: Double,
    val lon: Double,
    val altitude: Double,
    val accuracy: Float,
    val time: Long
) {
    val bars: Int
        get() = when {
            accuracy <= 5f -> 5
            accuracy <= 10f -> 4
            // Example: accuracy 12 fails the 5 and 10 checks, yielding 3 bars.
            accuracy <= 20f -> 3
            accuracy <= 30f -> 2
            accuracy <= 50f -> 1
            else -> 0
        }

    val isFresh: Boolean
        get() = (System.currentTimeMillis() - time) <= 20_000L
}
