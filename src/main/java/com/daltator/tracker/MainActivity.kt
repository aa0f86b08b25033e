/*
 * Hosts the Compose app shell and turns intent extras into requests to open the drawer or show a
 * given screen. The activity bumps counters held in Compose state, so the shell's LaunchedEffects
 * re-run even when the same request arrives twice. AppShell owns the current screen, selected
 * season, run and lift lists, message line and overlay flag, and passes these states to the
 * screens, which write them directly. It also creates the preferences and heart-rate manager,
 * reconnects a remembered sensor, and runs the multi-file GPX import that reports in the message
 * line.
 */
package com.daltator.tracker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * by viewModels keeps one TrackingViewModel for this activity across configuration changes.
     */
    private val viewModel: TrackingViewModel by viewModels()
    /**
     * A counter rather than a flag: each increment is a new key for the effect in AppShell, so two
     * drawer requests open the drawer twice.
     */
    private var openDrawerRequest by mutableIntStateOf(0)
    private var navigateRequest by mutableIntStateOf(0)
    /**
     * Set before navigateRequest is bumped, so the effect keyed on the counter reads the new
     * target.
     */
    private var navigateTarget by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles the extras of the launching intent; onNewIntent does the same for intents that
        // arrive later.
        takeRequests(intent)
        setContent {
            VerticalTrackerTheme {
                AppShell(viewModel, openDrawerRequest, navigateRequest, navigateTarget)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeRequests(intent)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes view model state each time the activity comes back to the foreground.
        viewModel.refreshState()
    }

    private fun takeRequests(intent: Intent) {
        if (intent.getBooleanExtra(EXTRA_OPEN_DRAWER, false)) openDrawerRequest += 1
        intent.getStringExtra(EXTRA_NAVIGATE_TO)?.let {
            navigateTarget = it
            navigateRequest += 1
        }
    }

    companion object {
        const val EXTRA_OPEN_DRAWER = "open_drawer"
        const val EXTRA_NAVIGATE_TO = "navigate_to"
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppShell(viewModel: TrackingViewModel, openDrawerRequest: Int, navigateRequest: Int, navigateTarget: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // These states are remembered but not saved, so they reset to Track with no season when the
    // activity is recreated.
    val currentScreen = remember { mutableStateOf(AppScreen.Track) }
    val selectedSeason = remember { mutableStateOf<String?>(null) }
    val showTrackWorkingOverlay = remember { mutableStateOf(false) }
    val remoteReplayImportMode = remember { mutableStateOf(false) }
    val runSummaries = remember { mutableStateOf(emptyList<RunSummary>()) }
    val liftRides = remember { mutableStateOf(emptyList<LiftRideSummary>()) }
    val message = remember { mutableStateOf<String?>(null) }
    val remoteBaseUrl = viewModel.remoteGpxBaseUrl.collectAsState()
    val selectedTrack = viewModel.selectedTrack.collectAsState()
    val prefs = remember { TrackingPrefs(context) }
    val heartRateManager = remember { BleHeartRateManager(context, prefs) }

    // Starts monitoring on entering composition, but only for a sensor connected before and with
    // permissions already granted, so no prompt appears at launch. The returned disposable handles
    // leaving composition.
    DisposableEffect(heartRateManager) {
        if (prefs.hasConnectedHeartRate && hasBluetoothRuntimePermissions(context)) {
            heartRateManager.startMonitoring()
        }
        HeartRateDisposable(heartRateManager)
    }
    // Keyed on the counters, so these effects run once at start with the initial values and again
    // after each bump from takeRequests.
    LaunchedEffect(openDrawerRequest) { openDrawerIfRequested(openDrawerRequest, drawerState) }
    LaunchedEffect(navigateRequest) { navigateIfRequested(navigateRequest, navigateTarget, currentScreen, selectedSeason) }
    // Restarts whenever the overlay flag or the selected track changes.
    LaunchedEffect(showTrackWorkingOverlay.value, selectedTrack.value) {
        hideTrackOverlayAfterDelay(showTrackWorkingOverlay, currentScreen, selectedTrack)
    }

    // The picked files are imported one after another in a coroutine. A file whose stream cannot
    // be opened is skipped but still counts toward the total.
    val localImportPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            var stored = 0
            uris.forEach { uri ->
                val stream = context.contentResolver.openInputStream(uri) ?: return@forEach
                // use closes each stream when the import ends, and only a true result counts as
                // stored.
                if (stream.use { viewModel.importHistoricalGpx(displayName(context, uri), it) }) stored += 1
            }
            // The track list is refreshed once after all files rather than after each one.
            viewModel.refreshTracks()
            // For example, with three files picked and one failing, the message reads "Imported 2
            // of 3 GPX files"; tapping the message clears it.
            message.value = "Imported $stored of ${uris.size} GPX files"
        }
    }

    // Composed outside the drawer and screens, so the key prompt can appear whichever screen is
    // shown.
    MapApiPrompt(viewModel)
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                AppShellDrawerSheet(
                    currentScreen, viewModel, scope, showTrackWorkingOverlay, selectedSeason,
                    drawerState, remoteReplayImportMode, localImportPicker, remoteBaseUrl
                )
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(screenTitle(currentScreen.value)) },
                    navigationIcon = { MenuIconContent(scope, drawerState)() }
                )
            }
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                message.value?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.tertiary,
                        modifier = Modifier.clickable { message.value = null }.padding(16.dp, 8.dp)
                    )
                }
                Box(Modifier.fillMaxSize()) {
                    // Only the current screen is composed, so switching drops the other screens'
                    // local state. The run and lift lists survive because the shell holds them.
                    when (currentScreen.value) {
                        AppScreen.Track -> TrackScreen(
                            viewModel, prefs, heartRateManager, currentScreen, runSummaries, liftRides,
                            showTrackWorkingOverlay
                        )
                        AppScreen.History -> HistoryScreen(viewModel, currentScreen, selectedSeason)
                        // Receives the lists that TrackScreen fills through runSummaries and
                        // liftRides.
                        AppScreen.Lifts -> LiftsScreen(runSummaries.value, liftRides.value, currentScreen, selectedSeason)
                        AppScreen.Config -> ConfigScreen(viewModel, heartRateManager)
                        AppScreen.RemoteReplay -> RemoteReplayScreen(viewModel, currentScreen, remoteReplayImportMode, message)
                        AppScreen.About -> AboutScreen()
                    }
                }
            }
        }
    }
}

@Composable
private fun MapApiPrompt(viewModel: TrackingViewModel) {
    // Decided once, on first composition: the prompt shows only when no key is set and it was not
    // hidden. A later key change does not reopen it.
    val showMapApiPrompt = remember {
        mutableStateOf(viewModel.mapApiKey.value.isBlank() && !viewModel.hideMapApiPrompt.value)
    }
    val dontShowMapApiPromptAgain = remember { mutableStateOf(false) }
    if (showMapApiPrompt.value) {
        AlertDialog(
            onDismissRequest = MapApiPromptDismiss(viewModel, dontShowMapApiPromptAgain, showMapApiPrompt),
            confirmButton = { MapApiPromptDismissButton(viewModel, dontShowMapApiPromptAgain, showMapApiPrompt) },
            title = { Text("Maps API key") },
            text = { MapApiPromptContent(dontShowMapApiPromptAgain) }
        )
    }
}

/**
 * The when must cover every AppScreen value, so adding a screen without a title does not compile.
 */
private fun screenTitle(screen: AppScreen): String = when (screen) {
    AppScreen.Track -> "Track"
    AppScreen.History -> "History"
    AppScreen.Lifts -> "Lifts & Runs"
    AppScreen.About -> "About"
    AppScreen.Config -> "Config"
    AppScreen.RemoteReplay -> "Remote routes"
}

/** The file name a document picker reports for [uri], else the last part of its path. */
internal fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment.orEmpty()
