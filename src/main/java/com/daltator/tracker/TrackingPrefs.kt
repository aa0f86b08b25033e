/*
 * Keeps tracking session state and user settings in a private SharedPreferences file. Each
 * property reads its key on every get and writes with apply on set, so nothing is cached in this
 * object. Separate instances built from the same context see the same values. When a key has never
 * been written, the getter returns its default.
 */
package com.daltator.tracker

import android.content.Context
import android.content.SharedPreferences

class TrackingPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE)

    var isTracking: Boolean
        get() = prefs.getBoolean("is_tracking", false)
        set(value) = prefs.edit().putBoolean("is_tracking", value).apply()

    /**
     * Reads -1 while no id has been stored; the start time below uses the same default.
     */
    var currentTrackId: Long
        get() = prefs.getLong("current_track_id", -1L)
        set(value) = prefs.edit().putLong("current_track_id", value).apply()

    var currentTrackStartTime: Long
        get() = prefs.getLong("current_track_start_time", -1L)
        set(value) = prefs.edit().putLong("current_track_start_time", value).apply()

    var mapApiKey: String
        get() = prefs.getString("map_api_key", "") ?: ""
        set(value) = prefs.edit().putString("map_api_key", value).apply()

    var hideMapApiPrompt: Boolean
        get() = prefs.getBoolean("hide_map_api_prompt", false)
        set(value) = prefs.edit().putBoolean("hide_map_api_prompt", value).apply()

    var remoteGpxBaseUrl: String
        get() = prefs.getString("remote_gpx_base_url", DEFAULT_REMOTE_GPX_BASE_URL) ?: DEFAULT_REMOTE_GPX_BASE_URL
        set(value) = prefs.edit().putString("remote_gpx_base_url", value).apply()

    /**
     * Clamped to 1..5 on both write and read, so even a raw stored value outside that range reads
     * as in range. For example, writing 9 stores 5, and a stored 0 reads as 1.
     */
    var exportSmoothingLevel: Int
        get() = prefs.getInt("export_smoothing_level", DEFAULT_EXPORT_SMOOTHING_LEVEL).coerceIn(1, 5)
        set(value) = prefs.edit().putInt("export_smoothing_level", value.coerceIn(1, 5)).apply()

    var hasConnectedHeartRate: Boolean
        get() = prefs.getBoolean("has_connected_heart_rate", false)
        set(value) = prefs.edit().putBoolean("has_connected_heart_rate", value).apply()

    /** The Places Nearby Search endpoint that the resort picker asks. */
    var placesNearbyUrl: String
        get() = prefs.getString("places_nearby_url", DEFAULT_PLACES_NEARBY_URL) ?: DEFAULT_PLACES_NEARBY_URL
        set(value) = prefs.edit().putString("places_nearby_url", value).apply()

    /**
     * These defaults are used only by the getters and are never written back to the file.
     */
    private companion object {
        const val DEFAULT_PLACES_NEARBY_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json"
        const val DEFAULT_REMOTE_GPX_BASE_URL = ""
        const val DEFAULT_EXPORT_SMOOTHING_LEVEL = 3
    }
}
