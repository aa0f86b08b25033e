/*
 * Runs a full recording. Start launches TrackingService, which the test builds and starts by hand.
 * The SkiDayGpx fixes are then fed through the shadow LocationManager one at a time, and the live
 * stats must show the run. Stop delivers a second command to the same service. After that, the
 * track must be stored with its end time and every point.
 */
package com.daltator.tracker

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class RecordingTest {
    @get:Rule
    val rule = appComposeRule()
    private val app = AppRobot(rule)

    @After
    fun tearDown() = app.close()

    @Test
    fun startRecordsTheFixesAsALiveRunAndStopStoresTheTrack() {
        shadowOf(app.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val locationManager = app.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.launch()
        app.click("Start")
        // The host starts the service that the Start button asked for.
        val service = Robolectric.buildService(TrackingService::class.java, shadowOf(app.context).nextStartedService)
            .create().startCommand(0, 1)
        val viewModel = app.viewModel()
        // Both flags must hold before any fix is sent, so each point has a current track to go to.
        app.until { viewModel.isTracking.value && viewModel.currentTrackId.value > 0 }
        app.waitFor("Recording")

        // Waits for the service's GPS request, because simulated fixes reach only registered
        // requests.
        app.until { shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        SkiDayGpx.fixes(System.currentTimeMillis()).forEach { fix ->
            shadowOf(locationManager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = fix.lat
                    longitude = fix.lon
                    altitude = fix.altitude
                    time = fix.time
                    accuracy = 5f
                    elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                }
            )
            // Waiting for lastTime to match each fix keeps the fixes processed one by one and in
            // order.
            app.until { viewModel.stats.value.lastTime == fix.time }
            // The location shadow holds back fixes that come sooner than the requested interval.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        }
        app.waitFor("Runs: 1")
        assertEquals(1, viewModel.stats.value.runsCount)
        app.waitFor("Vertical: 1,", substring = true)

        app.click("Stop")
        // The Stop intent goes to the same service instance, with start id 2.
        service.withIntent(shadowOf(app.context).nextStartedService).startCommand(0, 2)
        app.waitFor("Ski day #1")
        app.waitFor("Start")
        val track = runBlocking { AppDatabase.get(app.context).trackDao().allTracks() }.single()
        assertNotNull(track.endTime)
        // All 151 fixes must be stored as points.
        assertEquals(SkiDayGpx.fixes().size, runBlocking { AppDatabase.get(app.context).trackDao().pointsForTrack(track.id) }.size)
        // -1 marks that no track is being recorded any more.
        assertEquals(-1L, app.prefs.currentTrackId)
    }
}
