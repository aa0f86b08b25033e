/*
 * Switches the shared current screen to a requested target name and clears the selected season.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

suspend fun navigateIfRequested(
    navigateRequest: Int,
    navigateTarget: String?,
    currentScreen: MutableState<AppScreen>,
    selectedSeason: MutableState<String?>
) {
    // A zero or negative request does nothing.
    if (navigateRequest > 0) {
        val screen = when (navigateTarget) {
            "History" -> AppScreen.History
            "About" -> AppScreen.About
            "Track" -> AppScreen.Track
            "Config" -> AppScreen.Config
            else -> currentScreen.value
        }
        currentScreen.value = screen
        selectedSeason.value = null
    }
}
