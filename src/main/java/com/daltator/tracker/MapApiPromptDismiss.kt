/*
 * Callable that closes the map API prompt, first storing the hide setting through the view model
 * only if don't-show-again is set.
 */
package com.daltator.tracker

import androidx.compose.runtime.MutableState

internal class MapApiPromptDismiss(
    private val viewModel: TrackingViewModel,
    private val dontShowMapApiPromptAgain: MutableState<Boolean>,
    private val showMapApiPrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (dontShowMapApiPromptAgain.value) viewModel.setHideMapApiPrompt(true)
        showMapApiPrompt.value = false
    }
}
