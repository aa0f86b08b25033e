/*
 * Closes the heart rate manager when the owning Compose effect is disposed.
 */
package com.daltator.tracker

import androidx.compose.runtime.DisposableEffectResult

internal class HeartRateDisposable(
    private val heartRateManager: BleHeartRateManager
) : DisposableEffectResult {
    override fun dispose() {
        heartRateManager.close()
    }
}
