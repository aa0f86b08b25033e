/*
 * Callback that closes the resort picker by writing false to its shared visibility state.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

internal class ResortPickerDismissAction(
    private val showResortPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setShowResortPicker(showResortPicker, false)
}
