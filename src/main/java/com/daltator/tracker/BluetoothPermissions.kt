/*
 * Decides which Bluetooth runtime permissions apply on this Android version and whether every one
 * of them is granted.
 */
package com.daltator.tracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** The runtime permissions a BLE scan and connection need: none before Android 12. */
fun requiredBluetoothPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        // With an empty list, hasBluetoothRuntimePermissions returns true below Android 12,
        // because all over an empty array is true.
        emptyArray()
    }

fun hasBluetoothRuntimePermissions(context: Context): Boolean =
    requiredBluetoothPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
