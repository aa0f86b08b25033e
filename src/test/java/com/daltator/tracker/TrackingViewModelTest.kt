/*
 * Tests TrackingViewModel against the real database. Imports must feed the track list and the
 * vertical totals per track and per season. A stop must select the stopped track only once it has
 * an end time, and failed imports must store nothing. Each test gets a new view model, and
 * tearDown resets the database so imports do not carry over.
 */
package com.daltator.tracker

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class TrackingViewModelTest {
    private val vm = TrackingViewModel(ApplicationProvider.getApplicationContext())

    @After
    fun tearDown() = SkiDayGpx.resetDatabase()

    /**
     * Runs pending main-looper tasks, then reads until done accepts the value, sleeping 20 ms
     * between tries. After 10 s it fails and reports the last value.
     */
    private fun <T> poll(read: () -> T, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val value = read()
            if (done(value)) return value
            check(System.currentTimeMillis() < deadline) { "timed out, last value $value" }
            Thread.sleep(20)
        }
    }

    private fun import(day: String) = runBlocking {
        // Each day starts at 12:00 UTC, and the track is listed under the day without .gpx.
        vm.importHistoricalGpx("$day.gpx", SkiDayGpx.gpx(startMs = Instant.parse("${day}T12:00:00Z").toEpochMilli()).byteInputStream())
    }

    @Test
    fun seasonTotalsFollowImportsAndDeletion() {
        // June belongs to the season that started the July before.
        listOf("2025-01-18", "2025-06-15", "2025-07-15").forEach { assertTrue(import(it)) }
        vm.refreshTracks()
        val tracks = poll({ vm.tracks.value }) { it.size == 3 }
        // Tracks are listed newest first.
        assertEquals(listOf("2025-07-15", "2025-06-15", "2025-01-18"), tracks.map { it.name })
        val perTrack = runBlocking { vm.loadTrackVerticalTotals(tracks.map { it.id }) }
        val oneDay = perTrack.getValue(tracks[0].id)
        assertEquals(411.0, oneDay, 4.0) // as in GpxAnalysisTest
        assertEquals(tracks.map { it.id }.toSet(), perTrack.keys)
        val seasons = runBlocking { vm.loadSeasonVerticalTotals() }
        // 2025-07-15 opens season 2025/26. January and June 2025 both belong to 2024/25, so that
        // season holds two days.
        assertEquals(setOf("2025/26", "2024/25"), seasons.keys)
        assertEquals(oneDay, seasons.getValue("2025/26"), 1e-6)
        assertEquals(2 * oneDay, seasons.getValue("2024/25"), 1e-6)

        // Deleting the July track leaves 2025/26 with no tracks, so its key disappears.
        vm.deleteTrack(tracks[0].id)
        poll({ vm.tracks.value }) { it.size == 2 }
        assertEquals(setOf("2024/25"), runBlocking { vm.loadSeasonVerticalTotals() }.keys)
    }

    @Test
    fun afterAStopTheStoppedTrackIsShownOnceItsEndIsWritten() = runBlocking {
        assertTrue(import("2025-01-18"))
        val start = System.currentTimeMillis()
        // The imported day is an older completed track that an early selection would pick.
        val id = vm.repo.startTrack("Ski day #1", start)
        SkiDayGpx.fixes(start).forEach { vm.repo.addPoint(TrackPointEntity(trackId = id, lat = it.lat, lon = it.lon, altitude = it.altitude, time = it.time, accuracy = 5f, speed = 0f)) }
        // Selection is requested before the end is written, so the view model must wait for
        // stopTrack rather than pick the imported day.
        vm.selectLatestCompletedTrackAfterStop()
        Thread.sleep(500)
        // The 500 ms delay gives the view model time to look before the end exists.
        vm.repo.stopTrack(id, System.currentTimeMillis())
        assertEquals(id, poll({ vm.selectedTrack.value }) { it != null }?.id)
    }

    @Test
    fun failedImportsReturnFalseAndStoreNothing() = runBlocking {
        // The GPX is one line, so the greedy match drops every point after the first and leaves a
        // single point.
        val onePoint = SkiDayGpx.gpx().replace(Regex("(</trkpt>).*(</trkseg>)"), "$1$2")
        assertFalse(vm.importHistoricalGpx("one.gpx", onePoint.byteInputStream()))
        // A remote item that cannot be fetched also returns false.
        assertFalse(vm.importFromRemote(GpxRemoteItem("x.gpx", "http://127.0.0.1:1/x.gpx")))
        // Neither failed attempt may leave a track behind.
        assertTrue(vm.loadSeasonVerticalTotals().isEmpty())
    }
}
