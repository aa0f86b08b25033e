/*
 * Renders a Continue text button whose click repeats the steps of MapApiPromptDismiss: when
 * don't-show-again is set, the view model stores the hide flag, and then the prompt state is
 * switched off.
 */
package com.daltator.tracker

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MapApiPromptDismissButton(
    viewModel: TrackingViewModel,
    dontShowMapApiPromptAgain: MutableState<Boolean>,
    showMapApiPrompt: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            if (dontShowMapApiPromptAgain.value) viewModel.setHideMapApiPrompt(true)
            showMapApiPrompt.value = false
        },
        content = {
            Text("Continue")
        }
    )
}
