/*
 * Drives the main screen under Robolectric through AppRobot, with one user flow per test. The
 * flows cover the first-start prompt, the GPS indicator, local and remote GPX import, history by
 * season, replay, export, intent navigation, the resort picker and the heart-rate monitor. Tests
 * that need remote routes or nearby places serve them from localServer and stop it in a finally
 * block. tearDown closes the robot after each test. Two extensions at the end count Compose nodes
 * and click them by text.
 */
package com.daltator.tracker

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = appComposeRule()
    private val app = AppRobot(rule)

    @After
    fun tearDown() = app.close()

    @Test
    fun startShowsMapKeyPromptOnceThenTrackScreenAndDrawer() {
        // With the prompt enabled, ticking "Don't show again" before Continue must save
        // hideMapApiPrompt.
        app.launch(showPrompt = true)
        app.waitFor("Don't show again")
        app.click("Don't show again")
        app.click("Continue")
        assertTrue(app.prefs.hideMapApiPrompt)
        app.waitFor("Choose resort")
        app.waitFor("No track selected")
        // The About screen mentions the Google Maps API key, so a substring match is used.
        app.drawer("About")
        app.waitFor("Google Maps API key", substring = true)
    }

    @Test
    fun gpsIndicatorShowsBarsOfTheLatestFix() {
        app.launch()
        app.waitFor("GPS ○○○○○ no fix")
        // A fix with 8 m accuracy shows four of five bars. The next fix has 3 m accuracy but is a
        // minute old, so it shows full bars marked stale.
        app.viewModel().updateGpsFix(GpsFix(46.0, 7.0, 1500.0, 8f, System.currentTimeMillis()))
        app.waitFor("GPS ●●●●○")
        app.viewModel().updateGpsFix(GpsFix(46.0, 7.0, 1500.0, 3f, System.currentTimeMillis() - 60_000))
        app.waitFor("GPS ●●●●● (stale)")
    }

    @Test
    fun localImportStoresEachFileAndHistoryGroupsThemBySeason() {
        app.launch()
        val older = app.gpxFile("older.gpx", Instant.parse("2024-02-10T09:00:00Z").toEpochMilli())
        val newer = app.gpxFile("newer.gpx")
        // A plain text file is picked along with the two tracks, so only 2 of the 3 imports
        // succeed.
        val notes = java.io.File(app.context.cacheDir, "notes.txt").apply { writeText("not a track") }
        app.drawer("Import GPX files")
        app.pickDocuments(older, newer, notes)
        app.waitFor("Imported 2 of 3 GPX files")
        app.drawer("History")
        // The 2024-02-10 track falls in season 2023/24 and the other in 2024/25, so the history
        // lists two seasons.
        app.waitFor("Season 2024/25")
        app.waitFor("Season 2023/24")
        // The substring checks that a season holds one track and checks only the leading digits of
        // its vertical total.
        app.waitFor("1 tracks · 1,3", substring = true)
    }

    @Test
    fun historyOpensAndDeletesTracksOfASeason() {
        app.launch()
        app.importDay("newer.gpx")
        app.importDay("other.gpx", Instant.parse("2025-02-01T09:00:00Z").toEpochMilli())
        app.drawer("History")
        app.click("Season 2024/25")
        app.waitFor("other")
        app.waitFor("2025-01-18", substring = true)
        // Index 0 deletes the other track; the later click on newer shows that newer survived.
        rule.onAllNodesWithTextClick("Delete", 0)
        // Waiting until one Delete button remains confirms the deletion reached the list before
        // the list is used again.
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("Delete") == 1 }
        app.click("newer")
        // The Track screen shows the opened track's totals and its runs and lifts.
        app.waitFor("Runs: 1")
        app.waitFor("Vertical: 1,3", substring = true)
        // The Lifts view lists both the run and the lift of the opened track.
        app.click("Lifts")
        app.waitFor("Run 1: ", substring = true)
        app.waitFor("Lift 1: ", substring = true)
        // The back link returns to the season list, which still shows newer.
        app.click("‹ Track")
        app.waitFor("newer")
    }

    @Test
    fun replayingAGpxFileShowsItWithoutStoringIt() {
        app.launch()
        app.click("Replay GPX file")
        app.pickDocuments(app.gpxFile("replay.gpx"))
        app.waitFor("Simulated: replay.gpx")
        app.waitFor("Runs: 1")
        // A replay must leave the database with no tracks.
        assertTrue(kotlinx.coroutines.runBlocking { AppDatabase.get(app.context).trackDao().allTracks() }.isEmpty())
    }

    @Test
    fun remoteRoutesImportAndReplayFromTheConfiguredBaseUrl() {
        val gpx = SkiDayGpx.gpx("remote")
        val server = localServer(
            mapOf(
                "/routes/" to ("text/html" to """<a href="remote.gpx">remote.gpx</a>"""),
                "/routes/remote.gpx" to ("application/gpx+xml" to gpx)
            )
        )
        try {
            app.launch()
            app.drawer("Config")
            // The URL is typed without a trailing slash, and the saved value is expected to end
            // with one.
            rule.onNodeWithText("Remote GPX base URL").performTextReplacement(server.url("/routes"))
            app.click("Save")
            assertEquals(server.url("/routes/"), app.prefs.remoteGpxBaseUrl)
            app.drawer("Import remote GPX")
            // The index page's single link, remote.gpx, appears as an item that can be imported.
            app.click("remote.gpx")
            app.waitFor("Imported remote.gpx")
            app.drawer("Remote routes")
            app.click("remote.gpx")
            app.waitFor("Simulated: remote.gpx")
            app.drawer("History")
            // The remote day uses SkiDayGpx's default start of 2025-01-18, so it lands in season
            // 2024/25.
            app.waitFor("Season 2024/25")
            // An unreachable base URL empties the list and ends the loading.
            app.drawer("Config")
            rule.onNodeWithText("Remote GPX base URL").performTextReplacement("http://127.0.0.1:1/routes")
            app.click("Save")
            app.drawer("Remote routes")
            // Once the failed fetch ends, neither the old item nor the loading text may remain.
            app.until { rule.onAllNodesWithTextCount("remote.gpx") + rule.onAllNodesWithTextCount("Loading remote routes…") == 0 }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun exportSharesTheGpxFileAtTheConfiguredSmoothing() {
        app.launch()
        app.importDay("day.gpx")
        app.drawer("Config")
        // Clicking 5 picks the highest smoothing level, which the exported file name labels Max.
        app.click("5")
        app.waitFor("Maps API key")
        rule.onNodeWithText("Maps API key").performTextReplacement("key-123")
        app.click("Save")
        assertEquals(5, app.prefs.exportSmoothingLevel)
        assertEquals("key-123", app.prefs.mapApiKey)
        app.drawer("Track")
        app.click("Export")
        // The chooser may start only after a delay, so the test polls for it for up to 10 s.
        rule.waitUntil(10_000) { shadowOf(app.context).peekNextStartedActivity() != null }
        val chooser = shadowOf(app.context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/gpx+xml", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The file name ends in -track-Max because level 5 was saved in Config.
        assertTrue(uri.lastPathSegment!!.endsWith("-track-Max.gpx"))
        val text = app.context.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(text.contains("<trkpt"))
    }

    @Test
    fun requestsThroughTheIntentOpenTheDrawerAndNavigate() {
        // EXTRA_NAVIGATE_TO opens the About screen directly at launch.
        app.launch(intent = Intent(app.context, MainActivity::class.java).putExtra(MainActivity.EXTRA_NAVIGATE_TO, "About"))
        app.waitFor("Google Maps API key", substring = true)
        app.scenario.onActivity {
            // A later intent with EXTRA_OPEN_DRAWER reaches the running activity through
            // onNewIntent and opens the drawer, so History can be clicked without a drawer
            // gesture.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                it, Intent(it, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_DRAWER, true)
            )
        }
        app.click("History")
        // Nothing is imported in this test, so the history is empty.
        app.waitFor("No tracks yet")
    }
    @Test
    fun resortPickerListsNearbyResortsNearestFirstAndSelectsOne() {
        val server = localServer(
            mapOf(
                "/nearby" to ("application/json" to """{"status":"OK","results":[
                    {"name":"Far Ridge","place_id":"far","geometry":{"location":{"lat":46.045,"lng":7.0}}},
                    {"name":"Near Peak","place_id":"near","geometry":{"location":{"lat":46.009,"lng":7.0}}}]}""")
            )
        )
        try {
            app.prefs.mapApiKey = "maps-key"
            app.prefs.placesNearbyUrl = server.url("/nearby")
            app.launch()
            app.click("Choose resort")
            // Before any fix exists, the picker reports that it has no position to search from.
            app.waitFor("No GPS fix yet")
            app.click("Close")
            app.viewModel().updateGpsFix(GpsFix(46.0, 7.0, 1500.0, 5f, System.currentTimeMillis()))
            app.click("Choose resort")
            // Near Peak is 0.009° north, about 1.0 km or 0.6 mi. Far Ridge is 0.045° north, about
            // 5.0 km or 3.1 mi.
            app.waitFor("Near Peak (0.6 mi)")
            val near = rule.onNodeWithText("Near Peak (0.6 mi)").fetchSemanticsNode().boundsInRoot.top
            val far = rule.onNodeWithText("Far Ridge (3.1 mi)").fetchSemanticsNode().boundsInRoot.top
            // A smaller top value means higher on screen, so Near Peak is listed above Far Ridge.
            assertTrue(near < far)
            app.click("Near Peak (0.6 mi)")
            app.waitFor("Near Peak")
            // Choosing a resort closes the list, so the Far Ridge entry disappears.
            rule.waitUntil(5_000) { rule.onAllNodesWithTextCount("Far Ridge (3.1 mi)") == 0 }
            // The chosen resort names the next recorded track.
            shadowOf(app.context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
            app.click("Start")
            // The service that Start requested is created and given its start command by hand.
            org.robolectric.Robolectric.buildService(TrackingService::class.java, shadowOf(app.context).nextStartedService)
                .create().startCommand(0, 1)
            app.waitFor("Recording")
            // The one recorded track takes the resort's name followed by #1.
            assertEquals("Near Peak #1", kotlinx.coroutines.runBlocking { AppDatabase.get(app.context).trackDao().allTracks() }.single().name)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun configConnectsTheHeartRateMonitorAndTrackScreenShowsItsBpm() {
        // Sets up an enabled adapter, a device named HR Strap and one scan result for it, plus
        // scan and connect permissions.
        val adapter = app.context.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val sensor = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(sensor).setName("HR Strap")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            android.bluetooth.le.ScanResult(sensor, android.bluetooth.le.ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0D, 0x18)), -60, 0L)
        )
        shadowOf(app.context).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        app.launch()
        app.drawer("Config")
        app.click("Connect")
        // Connect must open exactly one GATT connection to the scanned device.
        val gatt = shadowOf(sensor).bluetoothGatts.single()
        val measurement = android.bluetooth.BluetoothGattCharacteristic(BleHeartRateManager.HEART_RATE_MEASUREMENT, 0, 0)
        shadowOf(gatt).notifyConnection(sensor.address)
        // A measurement change delivered after the connection must make the status show 72 bpm.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0, 72))
        app.waitFor("HR Strap · Connected · 72 bpm")
        // A connected monitor is remembered in prefs, and Disconnect clears it.
        assertTrue(app.prefs.hasConnectedHeartRate)
        app.drawer("Track")
        app.waitFor("Heart rate: 72 bpm")
        app.drawer("Config")
        app.click("Disconnect")
        app.waitFor("Disconnected")
        assertFalse(app.prefs.hasConnectedHeartRate)
    }
}

/**
 * Counts matching nodes and returns zero when there are none, so it can be polled where a
 * single-node lookup would fail.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

/**
 * Clicks the match at index, then waits for idle so the click settles before the next check.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextClick(text: String, index: Int) {
    onAllNodes(androidx.compose.ui.test.hasText(text))[index].performClick()
    waitForIdle()
}
