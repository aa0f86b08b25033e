/*
 * Builds the navigation drawer's content by wiring each drawer action to the caller's shared
 * screen state. Every action closes the drawer from the given coroutine scope. Plain navigation
 * also clears the selected season and turns remote-import mode off.
 */
package com.daltator.tracker

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AppShellDrawerSheet(
    currentScreen: MutableState<AppScreen>,
    viewModel: TrackingViewModel,
    scope: CoroutineScope,
    showTrackWorkingOverlay: MutableState<Boolean>,
    selectedSeason: MutableState<String?>,
    drawerState: DrawerState,
    remoteReplayImportMode: MutableState<Boolean>,
    localImportPicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    remoteBaseUrl: State<String>
) {
    // Local import opens the system document picker with MIME types ending in a wildcard, so any
    // file can be picked. The remote routes entry shows only for a non-blank base URL, so a URL of
    // spaces hides it.
    DrawerContent(
        current = currentScreen.value,
        onNavigate = {
            if (it == AppScreen.Track) {
                // Choosing Track raises the working overlay and clears the selected track before
                // the current screen value changes.
                showTrackWorkingOverlay.value = true
                viewModel.clearSelectedTrack()
            }
            currentScreen.value = it
            selectedSeason.value = null
            remoteReplayImportMode.value = false
            scope.launch { drawerState.close() }
        },
        onConfig = {
            currentScreen.value = AppScreen.Config
            scope.launch { drawerState.close() }
        },
        onRemoteImport = {
            remoteReplayImportMode.value = true
            currentScreen.value = AppScreen.RemoteReplay
            scope.launch { drawerState.close() }
        },
        onLocalImport = {
            scope.launch { drawerState.close() }
            localImportPicker.launch(
                arrayOf(
                    "application/gpx+xml",
                    "text/xml",
                    "application/octet-stream",
                    "*/*"
                )
            )
        },
        showRemoteRoutes = remoteBaseUrl.value.isNotBlank()
    )
}
