package com.daltator.tracker

/** Disconnects the heart-rate BLE monitor. */
internal class DisconnectHeartRate(
    private val heartRateManager: BleHeartRateManager,
) : () -> Unit {
    override fun invoke() {
        // Any disconnect rules or state clearing are up to heartRateManager.
        heartRateManager.disconnect()
    }
}
