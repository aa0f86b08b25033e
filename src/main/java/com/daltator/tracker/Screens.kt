/*
 * Composes the history, lifts-and-runs, config, remote-routes and about screens of the app shell.
 * Most read TrackingViewModel flows or lists passed in. They move the app by writing to the shared
 * currentScreen, selectedSeason or message states rather than returning results. Vertical totals
 * for seasons and tracks load in the background through produceState and show as zero until they
 * arrive. Taps are wired through small helper functions such as SeasonSelected and DeleteTrack
 * that take these states.
 */
package com.daltator.tracker

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
internal fun HistoryScreen(
    viewModel: TrackingViewModel,
    currentScreen: MutableState<AppScreen>,
    selectedSeason: MutableState<String?>,
) {
    // Collected as state, so the list recomposes whenever the view model emits new tracks.
    val tracks by viewModel.tracks.collectAsState()
    // Regrouped only when the track list changes, not on every recomposition.
    val seasons = remember(tracks) { groupTracksBySeason(tracks) }
    // A stale label, for example after the last track of a season is deleted, finds no group and
    // falls back to the season list.
    val season = seasons.firstOrNull { it.label == selectedSeason.value }
    LazyColumn(Modifier.padding(16.dp)) {
        if (season == null) {
            if (seasons.isEmpty()) item { Text("No tracks yet") }
            item {
                // Keyed on tracks, so totals reload after imports and deletions. Until the load
                // finishes, each season shows 0.
                val totals by produceState(emptyMap<String, Double>(), tracks) { value = viewModel.loadSeasonVerticalTotals() }
                Column {
                    seasons.forEach { group ->
                        ListRow(
                            "Season ${group.label}",
                            "${group.tracks.size} tracks · ${formatFeet(totals[group.label] ?: 0.0)}",
                            onClick = { SeasonSelected(selectedSeason)(group.label) }
                        )
                    }
                }
            }
        } else {
            item { TextButton(onClick = ClearSeason(selectedSeason)) { Text("‹ All seasons") } }
            item {
                // Keyed on season, and SeasonGroup equality covers both label and tracks, so a
                // changed track list in the season reloads the totals.
                val totals by produceState(emptyMap<Long, Double>(), season) {
                    value = viewModel.loadTrackVerticalTotals(season.tracks.map { it.id })
                }
                Column {
                    season.tracks.forEach { track ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The start time is shown in the device's time zone, and a track
                                // without a loaded total shows 0.
                                ListRow(
                                    track.name,
                                    DAY_FORMAT.format(Instant.ofEpochMilli(track.startTime).atZone(ZoneId.systemDefault())) +
                                        " · " + formatFeet(totals[track.id] ?: 0.0),
                                    onClick = { TrackSelected(viewModel, currentScreen)(track.id) }
                                )
                            }
                            // Delete sits beside the clickable ListRow rather than inside it, so
                            // tapping it does not also open the track.
                            TextButton(onClick = { DeleteTrack(viewModel)(track.id) }) { Text("Delete") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats in whatever zone the passed ZonedDateTime carries.
 */
private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

@Composable
private fun ListRow(title: String, detail: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(detail, color = MaterialTheme.colorScheme.tertiary)
    }
}

@Composable
internal fun LiftsScreen(
    runs: List<RunSummary>,
    lifts: List<LiftRideSummary>,
    currentScreen: MutableState<AppScreen>,
    selectedSeason: MutableState<String?>,
) {
    LazyColumn(Modifier.padding(16.dp)) {
        item { TextButton(onClick = ResetToTrackScreen(currentScreen, selectedSeason)) { Text("‹ Track") } }
        item { Text("Runs", style = MaterialTheme.typography.titleLarge) }
        if (runs.isEmpty()) item { Text("No runs") }
        // durationSeconds is turned into milliseconds for formatDuration; for example, 95.5 s
        // becomes 95500 ms.
        items(runs) { run ->
            Text(
                "Run ${run.runNumber}: ${formatFeet(run.verticalMeters)} down, ${formatDistanceMiles(run.distanceMeters)}, " +
                    "${formatDuration((run.durationSeconds * 1000).toLong())}, max %.1f mph, avg %.1f mph"
                        .format(run.maxSpeedMph, run.averageSpeedMph),
                modifier = Modifier.padding(vertical = 6.dp)
            )
        }
        item { Text("Lifts", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 12.dp)) }
        if (lifts.isEmpty()) item { Text("No lift rides") }
        // format applies to the first string alone, and the stop count is appended after it.
        items(lifts) { lift ->
            Text(
                "Lift ${lift.liftNumber}: ${formatFeet(lift.ascentMeters)} up, max %.1f mph, avg %.1f mph, "
                    .format(lift.maxSpeedMph, lift.averageSpeedMph) +
                    "${lift.stopCount} stops (${lift.totalStoppedSeconds.toLong()} s)",
                modifier = Modifier.padding(vertical = 6.dp)
            )
        }
    }
}

@Composable
internal fun ConfigScreen(viewModel: TrackingViewModel, heartRateManager: BleHeartRateManager) {
    val context = LocalContext.current
    // Local copies let the fields be edited freely; nothing reaches the view model until Save.
    val mapKey = remember { mutableStateOf(viewModel.mapApiKey.value) }
    val baseUrl = remember { mutableStateOf(viewModel.remoteGpxBaseUrl.value) }
    val smoothing by viewModel.exportSmoothingLevel.collectAsState()
    val heartRate by heartRateManager.state.collectAsState()
    // Monitoring starts only if every requested permission was granted; a partial grant does
    // nothing.
    val bluetoothPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) heartRateManager.startMonitoring()
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(mapKey.value, { mapKey.value = it }, label = { Text("Maps API key") }, singleLine = true)
        OutlinedTextField(baseUrl.value, { baseUrl.value = it }, label = { Text("Remote GPX base URL") }, singleLine = true)
        Button(onClick = {
            viewModel.setMapApiKey(mapKey.value.trim())
            viewModel.setRemoteGpxBaseUrl(baseUrl.value)
            baseUrl.value = viewModel.remoteGpxBaseUrl.value
        }) { Text("Save") }
        Text("Export smoothing", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..5).forEach { level ->
                FilterChip(
                    selected = smoothing == level,
                    onClick = { viewModel.setExportSmoothingLevel(level) },
                    label = { Text("$level") }
                )
            }
        }
        Text("Heart-rate monitor", style = MaterialTheme.typography.titleMedium)
        // A null name or bpm is left out. A connected sensor with no reading yet shows only its
        // name and status.
        Text(listOfNotNull(heartRate.deviceName, heartRate.status, heartRate.bpm?.let { "$it bpm" }).joinToString(" · "))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = StartHeartRateMonitoring(context, bluetoothPermissions, heartRateManager)) { Text("Connect") }
            Button(onClick = DisconnectHeartRate(heartRateManager)) { Text("Disconnect") }
        }
    }
}

@Composable
internal fun RemoteReplayScreen(
    viewModel: TrackingViewModel,
    currentScreen: MutableState<AppScreen>,
    importMode: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val items by viewModel.remoteGpxList.collectAsState()
    val loading by viewModel.remoteLoading.collectAsState()
    // With Unit as the key, the list loads once each time this screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadRemoteGpxList() }
    LazyColumn(Modifier.padding(16.dp)) {
        item { Text(if (importMode.value) "Tap a route to import it" else "Tap a route to replay it") }
        if (loading) item { Text("Loading remote routes…") }
        items(items) { item ->
            Text(
                item.name,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Import mode stores the route and reports the result in the shell's message
                    // line. Otherwise the route is replayed and the Track screen is opened.
                    if (importMode.value) {
                        // The coroutine is tied to this screen, so it is cancelled if the screen
                        // leaves composition before the import ends.
                        scope.launch {
                            val stored = viewModel.importFromRemote(item)
                            viewModel.refreshTracks()
                            message.value = if (stored) "Imported ${item.name}" else "Could not import ${item.name}"
                        }
                    } else {
                        // simulateFromRemote is an ordinary call here, and the switch to the Track
                        // screen follows at once.
                        viewModel.simulateFromRemote(item)
                        OpenTrack(currentScreen)()
                    }
                }.padding(vertical = 10.dp)
            )
        }
    }
}

@Composable
internal fun AboutScreen() {
    // The column scrolls, since the fixed text can be taller than the screen.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Vertical Tracker", style = MaterialTheme.typography.titleLarge)
        Text(
            "Records your ski day from GPS, splits it into runs and lift rides, and sums the vertical " +
                "you skied. Tracks are kept by season; GPX files can be imported, exported and replayed."
        )
        Text("Maps", style = MaterialTheme.typography.titleMedium)
        Text(
            "The map replay and the resort picker need a Google Maps API key: create one in the Google " +
                "Cloud console (APIs & Services › Credentials) with the Maps JavaScript API and the Places " +
                "API enabled, then enter it in Config."
        )
    }
}
