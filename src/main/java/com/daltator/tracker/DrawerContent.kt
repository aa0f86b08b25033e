/*
 * Builds the navigation drawer's entries and marks the entry for the current screen as selected.
 * Taps go back through the callbacks, and the remote-route entries appear only when
 * showRemoteRoutes is true.
 */
package com.daltator.tracker

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The drawer's items: one per screen, then Config and the two imports. */
@Composable
fun DrawerContent(
    current: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    onConfig: () -> Unit,
    onRemoteImport: () -> Unit,
    onLocalImport: () -> Unit,
    showRemoteRoutes: Boolean
) {
    Text("Vertical Tracker", modifier = Modifier.padding(16.dp))
    DrawerItem("Track", current == AppScreen.Track) { onNavigate(AppScreen.Track) }
    DrawerItem("History", current == AppScreen.History) { onNavigate(AppScreen.History) }
    DrawerItem("Lifts & Runs", current == AppScreen.Lifts) { onNavigate(AppScreen.Lifts) }
    // The remote routes screen and its import entry appear together, and both are hidden while
    // showRemoteRoutes is false.
    if (showRemoteRoutes) {
        DrawerItem("Remote routes", current == AppScreen.RemoteReplay) { onNavigate(AppScreen.RemoteReplay) }
    }
    DrawerItem("About", current == AppScreen.About) { onNavigate(AppScreen.About) }
    HorizontalDivider()
    // Config goes through onConfig rather than onNavigate, so the caller decides what opening it
    // also does.
    DrawerItem("Config", current == AppScreen.Config, onConfig)
    if (showRemoteRoutes) {
        // The import entries are never shown as selected, since they start an action rather than
        // showing a screen.
        DrawerItem("Import remote GPX", false, onRemoteImport)
    }
    DrawerItem("Import GPX files", false, onLocalImport)
}

@Composable
private fun DrawerItem(label: String, selected: Boolean, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp)
    )
}
