package com.daltator.tracker

import android.annotation.SuppressLint
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import kotlinx.coroutines.tasks.await

/**
 * A single quick reading at balanced power accuracy. Missing altitude becomes 0.0
 * and missing accuracy becomes 999. Returns null if no fix is available or the
 * request fails.
 */
@SuppressLint("MissingPermission")
suspend fun FusedLocationProviderClient.getQuickFix(): GpsFix? {
    // Passing null as the cancellation token means the request cannot be cancelled from here. Any
    // thrown failure, including a missing permission, is swallowed and treated as no fix.
    val location = try {
        getCurrentLocation(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            null
        ).await()
    } catch (e: Exception) {
        null
    }
    if (location == null) return null

    // Defaults let callers keep a fix without altitude; 999 marks accuracy as unusable.
    return GpsFix(
        lat = location.latitude,
        lon = location.longitude,
        altitude = if (location.hasAltitude()) location.altitude else 0.0,
        accuracy = if (location.hasAccuracy()) location.accuracy else 999f,
        time = location.time
    )
}
