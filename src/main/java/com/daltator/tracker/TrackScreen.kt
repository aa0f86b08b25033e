/*
 * Shows the statistics and elevation chart of either the live recording or a track selected in the
 * view model, and lets the user start or stop recording, choose a nearby resort, replay a GPX file
 * or export. Starting and stopping go through TrackingService intents. The service updates
 * TrackingPrefs on its own, so refreshWhenTracking polls those prefs before the view model
 * reloads. While idle, the screen polls a quick GPS fix every 5 s for the signal bars, and the
 * resort picker searches around that fix or the last stored point. The chosen resort only names
 * the track that the service starts.
 */
package com.daltator.tracker

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun TrackScreen(
    viewModel: TrackingViewModel,
    prefs: TrackingPrefs,
    heartRateManager: BleHeartRateManager,
    currentScreen: MutableState<AppScreen>,
    runSummaries: MutableState<List<RunSummary>>,
    liftRides: MutableState<List<LiftRideSummary>>,
    showTrackWorkingOverlay: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isTracking by viewModel.isTracking.collectAsState()
    val selectedTrack by viewModel.selectedTrack.collectAsState()
    val liveStats by viewModel.stats.collectAsState()
    val selectedStats by viewModel.selectedStats.collectAsState()
    val selectedDurationMs by viewModel.selectedDurationMs.collectAsState()
    val startTime by viewModel.currentTrackStartTime.collectAsState()
    val liveSeries by viewModel.elevationSeries.collectAsState()
    val selectedSeries by viewModel.selectedElevationSeries.collectAsState()
    val canExport by viewModel.canExport.collectAsState()
    val gpsFix by viewModel.gpsFix.collectAsState()
    val heartRate by heartRateManager.state.collectAsState()
    val mapKey = viewModel.mapApiKey.collectAsState()
    val selectedResort = remember { mutableStateOf<NearbyResort?>(null) }
    val showResortPicker = remember { mutableStateOf(false) }

    // The effect is keyed on isTracking. When recording starts, the effect is cancelled and the
    // poll loop ends; when recording stops, the effect restarts and polling resumes. A null quick
    // fix skips the update, and the loop runs on Dispatchers.Default, so updateGpsFix is called
    // off the main thread.
    LaunchedEffect(isTracking) {
        if (isTracking) return@LaunchedEffect
        val client = LocationServices.getFusedLocationProviderClient(context)
        withContext(Dispatchers.Default) {
            while (true) {
                client.getQuickFix()?.let(viewModel::updateGpsFix)
                delay(5_000)
            }
        }
    }

    // Only the fine-location result decides; a refused notification permission on API 33+ still
    // lets recording start.
    val locationPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            startRecording(context, viewModel, prefs, scope, selectedResort.value)
        }
    }
    // A null URI means the user cancelled. The whole file is read into memory before replay, and a
    // URI that cannot be opened is dropped without a message.
    val gpxPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        viewModel.simulateFromGpx(displayName(context, uri), ByteArrayInputStream(bytes))
    }

    // The live view means recording with no track selected. Selecting a stored track during a
    // recording shows that track instead, while the service keeps recording.
    val live = isTracking && selectedTrack == null
    val stats = if (live) liveStats else selectedStats
    val durationMs = if (live) System.currentTimeMillis() - startTime else selectedDurationMs
    val series = if (live) liveSeries else selectedSeries

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            OutlinedButton(onClick = { setShowResortPicker(showResortPicker, true) }) {
                Text(selectedResort.value?.name ?: "Choose resort")
            }
            if (!isTracking) {
                val fix = gpsFix
                // bars must stay within 0..5, because repeat rejects a negative count and more
                // than five bars would throw. For example, 3 bars with a fresh fix shows ●●●○○,
                // and a fix that is not fresh adds " (stale)".
                val bars = fix?.bars ?: 0
                Text(
                    "GPS " + "●".repeat(bars) + "○".repeat(5 - bars) +
                        if (fix == null) " no fix" else if (fix.isFresh) "" else " (stale)"
                )
            }
            Text(
                when {
                    live -> "Recording"
                    selectedTrack != null -> selectedTrack!!.name
                    else -> "No track selected"
                },
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(vertical = 8.dp)
            )
            if (live || selectedTrack != null) {
                Text("Vertical: ${formatFeet(stats.skiVerticalMeters)}", style = MaterialTheme.typography.headlineSmall)
                Text("Runs: ${stats.runsCount}")
                // coerceAtLeast(0) keeps a negative difference, such as a start time later than
                // the device clock, from being shown.
                Text("Duration: ${formatDuration(durationMs.coerceAtLeast(0))}")
                Text("Ski distance: ${formatDistanceMiles(stats.skiDistanceMeters)}")
                Text("Total distance: ${formatDistanceMiles(stats.totalDistanceMeters)}")
                Text("Max speed: ${formatMph(stats.maxSpeedMps.toDouble())}")
                Text("Avg slope: %.1f°  Max slope: %.1f°".format(stats.skiSlopeDegrees, stats.maxSlopeDegrees))
                stats.maxAltitudeMeters?.let { Text("Max altitude: ${formatFeet(it)}") }
                ElevationChart(series)
            }
            Text(
                "Heart rate: " + (heartRate.bpm?.let { "$it bpm" } ?: heartRate.status),
                modifier = Modifier.padding(vertical = 8.dp)
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // When idle, recording starts directly if fine location is already granted;
                // otherwise it starts after the permission request at locationPermissions
                // succeeds.
                Button(onClick = {
                    if (isTracking) {
                        // Stopping is a plain startService with the stop action. The service then
                        // closes the track in the database and clears the prefs, which the refresh
                        // below waits for.
                        context.startService(TrackingService.stopIntent(context))
                        scope.refreshWhenTracking(prefs, viewModel, tracking = false)
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        startRecording(context, viewModel, prefs, scope, selectedResort.value)
                    } else {
                        locationPermissions.launch(recordingPermissions())
                    }
                }) { Text(if (isTracking) "Stop" else "Start") }
                Button(onClick = LaunchMapSandbox(scope, viewModel, context, mapKey)) { Text("Map") }
                Button(onClick = LoadSummaries(scope, viewModel, runSummaries, liftRides, currentScreen)) { Text("Lifts") }
                Button(
                    enabled = canExport,
                    onClick = { viewModel.exportLatestTrack(ExportResultShareHandler(context)) }
                ) { Text("Export") }
                Button(onClick = { gpxPicker.launch(arrayOf("*/*")) }) { Text("Replay GPX file") }
            }
        }
        if (showTrackWorkingOverlay.value) {
            Box(
                Modifier.fillMaxSize().background(Color(0xCC080808)).clickable(enabled = false) {},
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        }
    }
    // The dialog sits outside the Box and closes through showResortPicker, which its dismiss and
    // select actions receive.
    if (showResortPicker.value) {
        ResortPicker(viewModel, prefs, mapKey.value, selectedResort, showResortPicker)
    }
}

@Composable
private fun ResortPicker(
    viewModel: TrackingViewModel,
    prefs: TrackingPrefs,
    apiKey: String,
    selectedResort: MutableState<NearbyResort?>,
    showResortPicker: MutableState<Boolean>,
) {
    // null means the search has not finished. The note is shown whenever the list is empty, so it
    // carries both the progress text and the failure text.
    val resorts = remember { mutableStateOf<List<NearbyResort>?>(null) }
    val note = remember { mutableStateOf("Searching nearby resorts") }
    // Runs once each time the dialog enters composition, so reopening the picker searches again.
    LaunchedEffect(Unit) {
        // The latest quick GPS fix is preferred, with the last stored track point as the fallback.
        val fix = viewModel.gpsFix.value?.let { it.lat to it.lon }
            ?: viewModel.lastPoint.value?.let { it.lat to it.lon }
        when {
            // A blank key is checked first, so a missing key is reported even when there is no
            // fix.
            apiKey.isBlank() -> note.value = "Set a Maps API key in Config first"
            fix == null -> note.value = "No GPS fix yet"
            else -> {
                val found = withContext(Dispatchers.IO) {
                    fetchNearbyResorts(apiKey, fix.first, fix.second, prefs.placesNearbyUrl)
                }
                if (found.isEmpty()) note.value = "No resorts found nearby"
                resorts.value = found
            }
        }
    }
    AlertDialog(
        onDismissRequest = ResortPickerDismissAction(showResortPicker),
        confirmButton = {},
        dismissButton = { TextButton(onClick = ResortPickerDismissAction(showResortPicker)) { Text("Close") } },
        title = { Text("Nearby resorts") },
        text = {
            Column {
                val list = resorts.value.orEmpty()
                if (list.isEmpty()) Text(note.value)
                list.forEach { resort ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(onClick = ResortSelectAction(resort, selectedResort, showResortPicker))
                            .padding(vertical = 10.dp)
                    ) { ResortNameLabel(resort)(this) }
                }
            }
        }
    )
}

@Composable
private fun ElevationChart(series: List<Double>) {
    // Fewer than two samples leave nothing to connect, so no chart is drawn.
    if (series.size < 2) return
    val lineColor = MaterialTheme.colorScheme.tertiary
    Canvas(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 8.dp)) {
        val min = series.min()
        // The range is at least 1.0, so a flat series does not divide by zero; for [50, 50] the
        // line runs along the bottom edge.
        val range = (series.max() - min).coerceAtLeast(1.0)
        // For [100, 150, 200] on a canvas 300 px wide, stepX is 150 and the value 150 lands at x
        // 150 and half the height. y is inverted, so higher elevation is drawn nearer the top.
        val stepX = size.width / (series.size - 1)
        for (i in 1 until series.size) {
            drawLine(
                lineColor,
                Offset((i - 1) * stepX, (size.height * (1 - (series[i - 1] - min) / range)).toFloat()),
                Offset(i * stepX, (size.height * (1 - (series[i] - min) / range)).toFloat()),
                strokeWidth = 3f
            )
        }
    }
}

/**
 * POST_NOTIFICATIONS exists from API 33 (TIRAMISU), so it is requested only there.
 */
private fun recordingPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

private fun startRecording(
    context: android.content.Context,
    viewModel: TrackingViewModel,
    prefs: TrackingPrefs,
    scope: CoroutineScope,
    resort: NearbyResort?
) {
    // Clearing the selection first makes the screen switch to the live view once isTracking turns
    // true.
    viewModel.clearSelectedTrack()
    // A service started this way must call startForeground soon after the start, and its
    // onStartCommand does so.
    ContextCompat.startForegroundService(context, TrackingService.startIntent(context, resort?.name))
    scope.refreshWhenTracking(prefs, viewModel, tracking = true)
}

/** The service changes the prefs on its own thread: show its state once it has. */
private fun CoroutineScope.refreshWhenTracking(prefs: TrackingPrefs, viewModel: TrackingViewModel, tracking: Boolean) {
    // The wait is launched in the composable's scope, so leaving the screen cancels both the wait
    // and the refresh.
    launch {
        withContext(Dispatchers.IO) {
            withTimeoutOrNull(10_000) {
                // Polls every 200 ms for up to 10 s. A start needs both isTracking and a positive
                // track id, because the service sets isTracking at once but stores the id only
                // after the database insert. On timeout, the refresh below still runs.
                while (prefs.isTracking != tracking || (tracking && prefs.currentTrackId <= 0L)) delay(200)
            }
        }
        viewModel.refreshState()
        if (!tracking) viewModel.selectLatestCompletedTrackAfterStop()
    }
}
