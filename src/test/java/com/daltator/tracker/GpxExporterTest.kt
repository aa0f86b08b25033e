/*
 * Exports a three-point track through GpxExporter and checks the file it writes. The file name
 * carries the local start date and a level name, and the bounds span the points. Smoothing levels
 * outside the range fall back to the nearest named level.
 */
package com.daltator.tracker

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GpxExporterTest {
    private val start = Instant.parse("2025-01-18T12:00:00Z").toEpochMilli()
    private val track = TrackEntity(id = 1, name = "day", startTime = start)
    private val points = listOf(46.2 to 7.1, 46.0 to 7.3, 46.1 to 7.0).mapIndexed { i, (lat, lon) ->
        TrackPointEntity(trackId = 1, lat = lat, lon = lon, altitude = 1500.0, time = start + i * 5_000L, accuracy = 5f, speed = 0f)
    }

    private fun export(level: Int) = GpxExporter.exportTrack(ApplicationProvider.getApplicationContext(), track, points, level)

    @Test
    fun exportWritesBoundsAndLevelNameAndClampsLevel() {
        // The name uses the start date in the device's time zone, so the test works out the date
        // the same way.
        val date = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate()
        val raw = export(1)
        assertTrue(raw.baseName.endsWith("-$date-track-Raw"))
        assertEquals(raw.baseName, raw.file.nameWithoutExtension)
        val xml = raw.file.readText()
        // Bounds come from the extremes of the three points: latitudes 46.2, 46.0 and 46.1, and
        // longitudes 7.1, 7.3 and 7.0.
        assertTrue(xml, xml.contains("""<bounds maxlat="46.2" maxlon="7.3" minlat="46.0" minlon="7.0" />"""))
        assertTrue(xml.contains("<name>${raw.baseName}</name>"))
        assertEquals(3, Regex("<trkpt ").findAll(xml).count())
        assertTrue(export(5).baseName.endsWith("-$date-track-Max"))
        // Level 0 is clamped up to Raw, and level 9 below is clamped down to Max.
        assertTrue(export(0).baseName.endsWith("-$date-track-Raw"))
        assertTrue(export(9).file.nameWithoutExtension.endsWith("-$date-track-Max"))
    }
}
