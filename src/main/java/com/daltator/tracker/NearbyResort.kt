package com.daltator.tracker

/**
 * One resort found near a location; distanceMeters is in metres and placeId is kept as a plain
 * string.
 */
internal data class NearbyResort(
    val name: String,
    val placeId: String,
    val distanceMeters: Double
)
