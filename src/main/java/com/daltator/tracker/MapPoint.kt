/*
 * Holds a serializable map position whose altitude, time and speed fields default to null.
 */
package com.daltator.tracker

data class MapPoint(
    val lat: Double,
    val lon: Double,
    val altitude: Double? = null,
    val timeMs: Long? = null,
    val speedMps: Double? = null
) : java.io.Serializable
