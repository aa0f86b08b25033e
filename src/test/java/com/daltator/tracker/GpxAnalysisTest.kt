/*
 * Checks GPX parsing and the ski analysis on the SkiDayGpx day. One lift and one run must be
 * found, with vertical and distance near the values the day was built from. The parser must also
 * turn several time formats into epoch milliseconds.
 */
package com.daltator.tracker

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GpxAnalysisTest {
    @Test
    fun skiDaySplitsIntoOneLiftAndOneRun() {
        val points = parseGpx(SkiDayGpx.gpx().byteInputStream())
        val lifts = detectLiftRides(points)
        val runs = detectRuns(points)
        val stats = computeStats(points)
        // 450 m each way; altitude smoothing (alpha 0.13) lags about 39 m behind at the top.
        assertEquals(1, lifts.size)
        assertEquals(411.0, lifts[0].ascentMeters, 4.0)
        assertEquals(1, runs.size)
        assertEquals(411.0, runs[0].verticalMeters, 4.0)
        // The run is 60 steps of 50 m south each, so 3000 m.
        assertEquals(3000.0, runs[0].distanceMeters, 150.0)
        assertEquals(1, stats.runsCount)
        assertEquals(runs[0].verticalMeters, stats.skiVerticalMeters, 1e-6)
    }

    @Test
    fun parseGpxReadsTimeFormatsAndSkipsPointsWithoutTime() {
        val times = listOf("2025-01-18T09:00:00Z", "2025-01-18T10:00:00+0100", "2025-01-18T09:00:00.5Z",
            "2025-01-18T09:00:00.123456789Z", "2025-01-18T09:00:00.12-0130", "2025-01-18T09:00:00")
        val gpx = times.joinToString("", "<gpx><trk><trkseg>", "<trkpt lat=\"1\" lon=\"2\"><ele>3</ele></trkpt></trkseg></trk></gpx>") {
            "<trkpt lat=\"46\" lon=\"7\"><ele>1500</ele><time>$it</time></trkpt>"
        }
        val base = Instant.parse("2025-01-18T09:00:00Z").toEpochMilli()
        // Zone offsets are applied: 10:00+0100 gives base, and 09:00:00.12-0130 is 10:30:00.12Z,
        // which is base + 5,400,120. Nanoseconds are cut to 123 ms, and a time with no offset
        // reads as UTC. The trkpt without a time adds no entry, so seven points give six times.
        assertEquals(listOf(base, base, base + 500, base + 123, base + 5_400_120, base),
            parseGpx(gpx.byteInputStream()).map { it.time })
    }
}
