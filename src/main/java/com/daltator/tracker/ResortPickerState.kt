/*
 * Setters that write to Compose states a caller owns, so other code can change the resort picker's
 * visibility and selection.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

internal fun setShowResortPicker(showResortPicker: MutableState<Boolean>, show: Boolean) {
    showResortPicker.value = show
}

internal fun setSelectedResort(selectedResort: MutableState<NearbyResort?>, resort: NearbyResort) {
    selectedResort.value = resort
}
