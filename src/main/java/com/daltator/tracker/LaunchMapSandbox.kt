/*
 * A no-argument callback that, inside the given coroutine scope, loads the view model's map points
 * and then starts the sandbox activity with those points and the current map key.
 */
package com.daltator.tracker

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens the map sandbox with a fresh snapshot of the map points. */
internal class LaunchMapSandbox(
    private val scope: CoroutineScope,
    private val viewModel: TrackingViewModel,
    private val context: Context,
    private val mapKeyState: State<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val freshPoints = viewModel.loadMapPointsSnapshot()
            // The map key is read only after the points have loaded, not when invoke is called.
            context.startActivity(
                MapSandboxActivity.createIntent(context, mapKeyState.value, freshPoints),
            )
        }
    }
}
