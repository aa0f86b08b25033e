/*
 * Writes a recorded track to a GPX 1.1 file in the app cache directory. exportTrack sorts the
 * points and smooths them through smoothPoints, which drops inaccurate or implausibly fast fixes,
 * exponentially smooths position and altitude, then averages altitude over a sliding window in
 * smoothAltitudeWindow. The same surviving points feed both the metadata bounds and the track
 * segment, so the two always describe one set. A later export with the same date and smoothing
 * name overwrites the earlier file.
 */
package com.daltator.tracker

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GpxExporter {
    /**
     * Returns the written file and its base name; the level is clamped to 1..5 for the name, and
     * smoothPoints gets the raw value, which smoothingProfile clamps again.
     */
    fun exportTrack(
        context: Context,
        track: TrackEntity,
        points: List<TrackPointEntity>,
        smoothingLevel: Int = 3
    ): ExportedGpx {
        // The file-name date and every timestamp use the device's default zone, so exporting in
        // another zone gives different offsets and possibly a different date.
        val zone = ZoneId.systemDefault()
        val createdTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(track.startTime), zone)
        // Keeps only the part before the 'T', a yyyy-MM-dd date used as the stem of the track and
        // file name.
        val fileDate = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            .format(createdTime)
            .substringBefore("T")
        val safeSmoothingLevel = smoothingLevel.coerceIn(1, 5)
        val smoothingName = smoothingLevelName(safeSmoothingLevel)
        val trackName = "PureVert-$fileDate-track-$smoothingName"
        val exportedPoints = smoothPoints(points, smoothingLevel)
        // Folds from an empty Bounds, so an export with no points leaves hasBounds false and the
        // bounds element is skipped.
        val bounds = exportedPoints.fold(Bounds()) { current, point ->
            current.include(point.lat, point.lon)
        }
        val fileName = "$trackName.gpx"
        val file = File(context.cacheDir, fileName)
        val gpx = buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8" standalone="no" ?>""")
            appendLine("""<gpx creator="PureVert - Northfield Labs" version="1.1"""")
            appendLine("""xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns="http://www.topografix.com/GPX/1/1" xsi:schemaLocation="http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd">""")
            appendLine("<metadata>")
            appendLine("<time>${DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(createdTime)}</time>")
            if (bounds.hasBounds) {
                appendLine("<bounds maxlat=\"${bounds.maxLat}\" maxlon=\"${bounds.maxLon}\" minlat=\"${bounds.minLat}\" minlon=\"${bounds.minLon}\" />")
            }
            appendLine("</metadata>")
            appendLine("<trk>")
            appendLine("<name>${escapeXml(trackName)}</name>")
            appendLine("<trkseg>")
            exportedPoints.forEach { point ->
                val pointTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(point.time), zone)
                appendLine("<trkpt lat=\"${point.lat}\" lon=\"${point.lon}\">")
                appendLine("<ele>${point.altitude}</ele>")
                // Uses append rather than appendLine, so the closing trkpt tag lands on the same
                // line as the time.
                append("<time>${DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(pointTime)}</time>")
                appendLine("</trkpt>")
            }
            appendLine("</trkseg>")
            appendLine("</trk>")
            appendLine("</gpx>")
        }
        file.writeText(gpx)
        return ExportedGpx(file = file, baseName = trackName)
    }

    /**
     * Immutable accumulator: each include returns a new copy, seeded from the first point and then
     * widened by each later one.
     */
    private data class Bounds(
        val hasBounds: Boolean = false,
        val minLat: Double = 0.0,
        val maxLat: Double = 0.0,
        val minLon: Double = 0.0,
        val maxLon: Double = 0.0
    ) {
        fun include(lat: Double, lon: Double): Bounds =
            if (!hasBounds) {
                copy(hasBounds = true, minLat = lat, maxLat = lat, minLon = lon, maxLon = lon)
            } else {
                copy(
                    minLat = minOf(minLat, lat),
                    maxLat = maxOf(maxLat, lat),
                    minLon = minOf(minLon, lon),
                    maxLon = maxOf(maxLon, lon)
                )
            }
    }

    /**
     * A fix implying more than 60 m/s (216 km/h) from the last accepted fix is dropped.
     */
    private const val MAX_SPEED_MPS = 60f
    /**
     * A fix reporting accuracy worse than 25 m is dropped, but the first sorted point is kept
     * whatever its accuracy.
     */
    private const val ACCURACY_THRESHOLD_METERS = 25f

    private data class SmoothingProfile(
        val positionAlpha: Double,
        val altitudeAlpha: Double,
        val altitudeWindowPoints: Int
    )

    /**
     * A lower alpha lets each new fix move the smoothed value less; level 1 uses alpha 1 and a
     * one-point window, which leaves points unchanged.
     */
    private fun smoothingProfile(level: Int): SmoothingProfile {
        return when (level.coerceIn(1, 5)) {
            2 -> SmoothingProfile(positionAlpha = 0.35, altitudeAlpha = 0.18, altitudeWindowPoints = 9)
            3 -> SmoothingProfile(positionAlpha = 0.28, altitudeAlpha = 0.13, altitudeWindowPoints = 13)
            4 -> SmoothingProfile(positionAlpha = 0.20, altitudeAlpha = 0.10, altitudeWindowPoints = 17)
            5 -> SmoothingProfile(positionAlpha = 0.14, altitudeAlpha = 0.07, altitudeWindowPoints = 21)
            else -> SmoothingProfile(positionAlpha = 1.0, altitudeAlpha = 1.0, altitudeWindowPoints = 1)
        }
    }

    private fun smoothingLevelName(level: Int): String =
        when (level.coerceIn(1, 5)) {
            1 -> "Raw"
            2 -> "Light"
            3 -> "Standard"
            4 -> "Strong"
            else -> "Max"
        }

    private fun smoothPoints(
        points: List<TrackPointEntity>,
        smoothingLevel: Int
    ): List<TrackPointEntity> {
        if (points.isEmpty()) return emptyList()
        val sortedPoints = points.sortedBy { it.time }
        // Levels 1 and below return the time-sorted points untouched; only higher levels are
        // filtered and smoothed.
        if (smoothingLevel <= 1) return sortedPoints
        val profile = smoothingProfile(smoothingLevel)
        val smoothed = ArrayList<TrackPointEntity>(sortedPoints.size)
        // previous holds the last accepted raw fix for the speed test, while previousLat,
        // previousLon and previousAltitude carry the smoothed running values.
        var previous = sortedPoints.first()
        var previousLat = previous.lat
        var previousLon = previous.lon
        var previousAltitude = previous.altitude
        smoothed += previous.copy(
            lat = previousLat,
            lon = previousLon,
            altitude = previousAltitude
        )
        sortedPoints.drop(1).forEach { point ->
            // Skip inaccurate fixes and jumps faster than a plausible speed
            if (point.accuracy > ACCURACY_THRESHOLD_METERS && smoothed.isNotEmpty()) {
                return@forEach
            }
            // A fix with the same timestamp as previous skips the speed test and is accepted.
            val deltaSeconds = (point.time - previous.time) / 1000.0
            if (deltaSeconds > 0) {
                val distanceMeters = haversineMeters(previous.lat, previous.lon, point.lat, point.lon)
                val speedMps = distanceMeters / deltaSeconds
                if (speedMps > MAX_SPEED_MPS) return@forEach
            }

            // Exponential smoothing; non-positive altitudes are treated as missing
            previousLat += profile.positionAlpha * (point.lat - previousLat)
            previousLon += profile.positionAlpha * (point.lon - previousLon)
            // A zero or negative altitude leaves the running altitude unchanged; at level 3, a
            // smoothed 100 m and a 110 m fix give 100 + 0.13 × 10 = 101.3 m.
            if (point.altitude > 0) {
                previousAltitude += profile.altitudeAlpha * (point.altitude - previousAltitude)
            }

            // The raw reference advances only after a fix is accepted, so a skipped spike never
            // becomes the base for the next speed test.
            previous = point
            smoothed += point.copy(
                lat = previousLat,
                lon = previousLon,
                altitude = previousAltitude
            )
        }
        // The window pass averages altitudes that are already exponentially smoothed, so the two
        // altitude filters stack.
        return smoothAltitudeWindow(smoothed, profile.altitudeWindowPoints)
    }

    private fun smoothAltitudeWindow(
        points: List<TrackPointEntity>,
        windowPoints: Int
    ): List<TrackPointEntity> {
        if (points.isEmpty() || windowPoints <= 1) return points
        // An even width is widened by one so the window stays centred; 13 points give radius 6.
        val safeWindow = if (windowPoints % 2 == 1) windowPoints else windowPoints + 1
        val radius = safeWindow / 2
        return points.mapIndexed { index, point ->
            val start = (index - radius).coerceAtLeast(0)
            val end = (index + radius).coerceAtMost(points.lastIndex)
            var sum = 0.0
            var samples = 0
            for (sampleIndex in start..end) {
                sum += points[sampleIndex].altitude
                samples += 1
            }
            val averagedAltitude = if (samples > 0) {
                sum / samples
            } else {
                point.altitude
            }
            // Only altitude is replaced; position and time come from the exponentially smoothed
            // point.
            point.copy(altitude = averagedAltitude)
        }
    }

    private fun escapeXml(value: String): String {
        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped again.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * Great-circle distance on a sphere with a mean radius of 6,371 km, used here for the speed
     * filter.
     */
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusMeters = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusMeters * c
    }
}
