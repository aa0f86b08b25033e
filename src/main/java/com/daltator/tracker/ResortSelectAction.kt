/*
 * Callback bound to one resort that stores it as the selected resort and then hides the picker.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

internal class ResortSelectAction(
    private val resort: NearbyResort,
    private val selectedResort: MutableState<NearbyResort?>,
    private val showResortPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSelectedResort(selectedResort, resort)
        setShowResortPicker(showResortPicker, false)
    }
}
