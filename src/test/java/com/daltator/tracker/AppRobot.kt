package com.daltator.tracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

/** A compose rule whose coroutines run on the test thread, as they run on the main thread on a device. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

/** Starts the app as the launcher does and drives its screens for the tests. */
class AppRobot(private val rule: ComposeTestRule) {
    val context: android.app.Application by lazy { ApplicationProvider.getApplicationContext() }
    val prefs by lazy { TrackingPrefs(context) }
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Launches MainActivity; the Maps key prompt is hidden unless [showPrompt]. */
    fun launch(showPrompt: Boolean = false, intent: Intent = Intent(context, MainActivity::class.java)): AppRobot {
        if (!showPrompt) prefs.hideMapApiPrompt = true
        scenario = ActivityScenario.launch(intent)
        return this
    }

    fun close() {
        if (::scenario.isInitialized) scenario.close()
        SkiDayGpx.resetDatabase()
        // The default ViewModel factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    fun activity(): MainActivity {
        var found: MainActivity? = null
        scenario.onActivity { found = it }
        return found!!
    }

    fun viewModel(): TrackingViewModel = ViewModelProvider(activity())[TrackingViewModel::class.java]

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for work that the app posts to the main thread, such as the view model's Flows, a frame at a time. */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 15 s" }
            rule.mainClock.advanceTimeByFrame()
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    fun click(text: String) {
        waitFor(text)
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    fun drawer(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNode(hasText(item) and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    /** Answers the document picker that the last click opened with [files]. */
    fun pickDocuments(vararg files: File) {
        val activity = activity()
        val request = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().setData(Uri.fromFile(files.first()))
        if (files.size > 1) {
            data.clipData = android.content.ClipData.newRawUri("gpx", Uri.fromFile(files.first()))
            files.drop(1).forEach { data.clipData!!.addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    fun gpxFile(name: String, startMs: Long? = null): File =
        File(context.cacheDir, name).apply { writeText(SkiDayGpx.gpx(name, startMs)) }

    /** Imports a ski day through the app's own import, as the local import does. */
    fun importDay(name: String, startMs: Long? = null) {
        val viewModel = viewModel()
        kotlinx.coroutines.runBlocking {
            gpxFile(name, startMs).inputStream().use { viewModel.importHistoricalGpx(name, it) }
        }
        viewModel.refreshTracks()
    }
}

/** An HTTP server on this machine answering each path in [routes] with its body. */
fun localServer(routes: Map<String, Pair<String, String>>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val route = routes[exchange.requestURI.path]
            val body = (route?.second ?: "not found").toByteArray()
            exchange.responseHeaders.add("Content-Type", route?.first ?: "text/plain")
            exchange.sendResponseHeaders(if (route == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"
