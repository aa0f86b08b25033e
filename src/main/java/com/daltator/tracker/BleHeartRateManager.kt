/*
 * Finds, connects to and reads a Bluetooth LE heart-rate sensor, publishing progress and beats per
 * minute through one StateFlow. startMonitoring checks the adapter, the permissions and the radio,
 * then scans for devices advertising the Heart Rate service. The first result stops the scan and
 * opens a GATT link, held in gatt while the live scan is held in scanCallback. The GATT callback
 * discovers services, enables notifications on the measurement characteristic through its
 * configuration descriptor, and routes each value through parseHeartRate into the state. close
 * releases the scan and link but keeps the remembered-sensor flag in prefs; disconnect also clears
 * it.
 */
package com.daltator.tracker

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Bluetooth LE client for a standard heart-rate sensor: scans for the Heart Rate service, connects
 * to the first sensor found and publishes each Heart Rate Measurement as [state].
 */
@SuppressLint("MissingPermission")
class BleHeartRateManager(
    private val context: Context,
    private val prefs: TrackingPrefs,
) {
    /**
     * Null when the system offers no Bluetooth adapter. Both the initial supported flag and the
     * first early return in startMonitoring follow from it.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private val _state = MutableStateFlow(HeartRateUiState(supported = adapter != null))
    val state: StateFlow<HeartRateUiState> = _state.asStateFlow()

    /**
     * The scan in progress, or null. It is the handle stopScan stops, and the scan callback checks
     * itself against it.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * The open GATT client, kept so close and disconnect can release it; it is replaced on each
     * connect.
     */
    private var gatt: BluetoothGatt? = null

    fun startMonitoring() {
        if (adapter == null) {
            _state.value = HeartRateUiState(supported = false, status = "Bluetooth LE not supported")
            return
        }
        if (!hasBluetoothRuntimePermissions(context)) {
            _state.update { it.copy(permissionGranted = false, status = "Bluetooth permission needed") }
            return
        }
        // The scanner is only asked for when the radio is on, so a null scanner here stands for
        // Bluetooth being off.
        val scanner = if (adapter.isEnabled) adapter.bluetoothLeScanner else null
        if (scanner == null) {
            _state.update { it.copy(permissionGranted = true, status = "Bluetooth is off") }
            return
        }
        // Releases any earlier scan or link before starting again, so repeated starts never leave
        // two scans or two GATT clients open.
        close()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // A late result from a scan that was already stopped or replaced would otherwise
                // open a second connection.
                if (scanCallback !== this) return
                // Stopping before connecting keeps further matches from calling connect again, so
                // only the first sensor that answers is used.
                stopScan()
                connect(result.device)
            }

            override fun onScanFailed(errorCode: Int) {
                // Cleared directly rather than through stopScan, since a failed scan has nothing
                // left to stop.
                scanCallback = null
                _state.update { it.copy(scanning = false, status = "Scan failed ($errorCode)") }
            }
        }
        scanCallback = callback
        // Filtering on the service UUID means only devices advertising the Heart Rate service are
        // reported.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        _state.update { it.copy(permissionGranted = true, scanning = true, status = "Scanning") }
        scanner.startScan(listOf(filter), settings, callback)
    }

    /** Drops the link and forgets the sensor, so the next start does not reconnect. */
    fun disconnect() {
        // The link is asked to disconnect before close drops the client and resets the connection
        // fields of the state.
        gatt?.disconnect()
        close()
        // Cleared so the app shell does not start monitoring on its own at the next launch.
        prefs.hasConnectedHeartRate = false
        _state.update { it.copy(deviceName = null, status = "Disconnected") }
    }

    /** Releases the scan and the GATT connection; the remembered sensor stays. */
    fun close() {
        stopScan()
        gatt?.close()
        gatt = null
        // bpm is cleared so a stale reading is not shown once the link is gone.
        _state.update { it.copy(scanning = false, connected = false, bpm = null) }
    }

    private fun stopScan() {
        val callback = scanCallback ?: return
        scanCallback = null
        adapter?.bluetoothLeScanner?.stopScan(callback)
        _state.update { it.copy(scanning = false) }
    }

    private fun connect(device: BluetoothDevice) {
        // The advertised name may be null, in which case the hardware address is shown instead.
        _state.update { it.copy(deviceName = device.name ?: device.address, status = "Connecting") }
        // autoConnect false asks for a direct connection; the outcome arrives in
        // gattCallback.onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback)
    }

    private fun publish(value: ByteArray) {
        // A short payload gives null and leaves the last reading in place.
        val bpm = parseHeartRate(value) ?: return
        _state.update { it.copy(bpm = bpm) }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Set on every successful connection; this flag is what lets the app shell
                // reconnect at start.
                prefs.hasConnectedHeartRate = true
                _state.update { it.copy(connected = true, status = "Connected") }
                // The measurement characteristic is only reachable after discovery, which reports
                // back in onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                _state.update { it.copy(connected = false, bpm = null, status = "Disconnected") }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val measurement = gatt.getService(HEART_RATE_SERVICE)?.getCharacteristic(HEART_RATE_MEASUREMENT)
            if (measurement == null) {
                _state.update { it.copy(status = "No heart-rate service") }
                return
            }
            // Enabling notification on the phone alone does not make the sensor send. The
            // descriptor write below asks the sensor itself to notify.
            gatt.setCharacteristicNotification(measurement, true)
            // Without the configuration descriptor the method stops quietly, with notification
            // enabled on the phone's side only.
            val config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return
            val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Android 13 adds a writeDescriptor that takes the value. Older versions need the
            // value set on the descriptor before the write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(config, enable)
            } else {
                @Suppress("DEPRECATION")
                config.value = enable
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(config)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Other characteristics that notify are ignored.
            if (characteristic.uuid == HEART_RATE_MEASUREMENT) publish(value)
        }

        @Deprecated("Called before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic.uuid == HEART_RATE_MEASUREMENT) {
                publish(characteristic.value)
            }
        }
    }

    companion object {
        val HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HEART_RATE_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Heart Rate Measurement: flags bit 0 clear means a uint8 bpm, set means a little-endian uint16. */
        internal fun parseHeartRate(value: ByteArray): Int? {
            // Needs the flags byte and at least one value byte. For example, [0x00, 0x48] has bit
            // 0 clear and gives 72, while [0x01, 0x2C, 0x01] is wide and gives 0x012C = 300.
            if (value.size < 2) return null
            // Only bit 0 is read. The bpm always starts right after the flags byte, so other flag
            // bits do not move it.
            val wide = value[0].toInt() and 0x01 != 0
            if (!wide) return value[1].toInt() and 0xFF
            if (value.size < 3) return null
            // Masking with 0xFF stops sign extension of Kotlin's signed bytes, so 0xC8 reads as
            // 200 and not -56.
            return (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8)
        }
    }
}
