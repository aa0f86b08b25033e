/*
 * A callback that starts heart-rate monitoring only when the Bluetooth runtime permissions are
 * already granted; otherwise it launches a permission request and returns without starting
 * monitoring.
 */
package com.daltator.tracker

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

/** Starts HR monitoring, or requests the runtime Bluetooth permissions first if they are missing. */
internal class StartHeartRateMonitoring(
    private val context: Context,
    private val bluetoothPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val heartRateManager: BleHeartRateManager,
) : () -> Unit {
    override fun invoke() {
        if (!hasBluetoothRuntimePermissions(context)) {
            val required = requiredBluetoothPermissions()
            // An empty list leaves nothing to request, so the call then does nothing at all.
            if (required.isNotEmpty()) {
                bluetoothPermissionsLauncher.launch(required)
            }
        } else {
            heartRateManager.startMonitoring()
        }
    }
}
