/*
 * Follows the Map button from the main screen into MapSandboxActivity and back. The test captures
 * the started intent, closes the main scenario and relaunches the map activity with that intent,
 * so its WebView page can be inspected. A title is fed to the page's chrome client as the page's
 * own report. The intent that the Menu button starts is then relaunched to reach the drawer.
 */
package com.daltator.tracker

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MapSandboxActivityTest {
    @get:Rule
    val rule = appComposeRule()
    private val app = AppRobot(rule)

    @After
    fun tearDown() = app.close()

    /**
     * Searches the view tree depth-first for the first WebView and returns null when there is
     * none.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() }
        }

    @Test
    fun mapButtonReplaysTheLatestTrackAndItsMenuReturnsToTheDrawer() {
        app.prefs.mapApiKey = "maps-key"
        app.launch()
        app.importDay("day.gpx")
        app.click("Map")
        rule.waitUntil(10_000) { shadowOf(app.context).peekNextStartedActivity() != null }
        val mapIntent = shadowOf(app.context).nextStartedActivity
        assertEquals(MapSandboxActivity::class.java.name, mapIntent.component!!.className)
        app.scenario.close()

        ActivityScenario.launch<MapSandboxActivity>(mapIntent).use { scenario ->
            rule.waitForIdle()
            lateinit var webView: WebView
            scenario.onActivity { webView = it.window.decorView.findWebView()!! }
            // The page is loaded as data with a base URL, so its HTML is read back from the
            // shadow.
            val page = shadowOf(webView).lastLoadDataWithBaseURL.data
            assertTrue(page.contains("key=maps-key&callback=initMap"))
            // There is one {lat: entry per fix: 1 + 60 + 60 + 30 = 151.
            assertEquals(SkiDayGpx.fixes().size, Regex("\\{lat:").findAll(page).count())
            assertTrue(webView.settings.javaScriptEnabled)
            // The page reports its state through its title.
            shadowOf(webView).webChromeClient.onReceivedTitle(webView, "SANDBOX_ERROR:Sandbox auth failure")
            // A title starting with SANDBOX_ERROR: shows the rest of the title as an error.
            app.waitFor("Error: Sandbox auth failure")

            rule.onNodeWithContentDescription("Menu").performClick()
            val back = shadowOf(app.context).nextStartedActivity
            // Menu starts an intent that asks the main screen to open its drawer.
            assertTrue(back.getBooleanExtra(MainActivity.EXTRA_OPEN_DRAWER, false))
            app.launch(intent = back)
            app.until { rule.onNodeWithText("Import GPX files").isDisplayed() }
        }
    }
}
