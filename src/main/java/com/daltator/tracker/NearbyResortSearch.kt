/*
 * Looks up ski resorts within 50 km of a position through a Places Nearby Search endpoint and
 * returns them sorted by distance. Any network or parsing error gives an empty list.
 */
package com.daltator.tracker

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

private const val NEARBY_RADIUS_METERS = 50_000

/**
 * Asks the Places Nearby Search web service at [nearbyUrl] for ski resorts around the fix and
 * returns them nearest first. A failed call yields an empty list.
 */
internal fun fetchNearbyResorts(apiKey: String, lat: Double, lon: Double, nearbyUrl: String): List<NearbyResort> = try {
    // The keyword and the key are URL-encoded, so the space in the keyword becomes a plus. The
    // coordinates go in as Kotlin's default Double text.
    val query = "location=$lat,$lon&radius=$NEARBY_RADIUS_METERS&keyword=" +
        URLEncoder.encode("ski resort", "UTF-8") + "&key=" + URLEncoder.encode(apiKey, "UTF-8")
    val connection = (URL("$nearbyUrl?$query").openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 10_000
    }
    // The whole body is read before disconnecting. An HTTP status of 400 or above makes
    // inputStream throw, which ends in the empty list.
    val body = connection.inputStream.bufferedReader().use { it.readText() }
    connection.disconnect()
    val results = JSONObject(body).optJSONArray("results")
    // A missing results array gives an empty range. Each distance is computed from the given fix
    // with haversineMeters, not taken from the response.
    val resorts = (0 until (results?.length() ?: 0)).map { index ->
        val place = results!!.getJSONObject(index)
        val location = place.getJSONObject("geometry").getJSONObject("location")
        NearbyResort(
            name = place.getString("name"),
            placeId = place.optString("place_id"),
            distanceMeters = haversineMeters(lat, lon, location.getDouble("lat"), location.getDouble("lng"))
        )
    }
    resorts.sortedWith(NearbyResortDistanceComparator())
} catch (e: Exception) {
    emptyList()
}
