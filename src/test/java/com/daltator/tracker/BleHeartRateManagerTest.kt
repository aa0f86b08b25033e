/*
 * Checks BleHeartRateManager against Robolectric's Bluetooth shadows. setUp enables the adapter,
 * names the remote device and seeds the LE scanner with one result advertising the heart-rate
 * service. connectSensor then starts monitoring, takes the GATT the manager opened, gives it that
 * service and reports the connection, and notify pushes measurement bytes through the manager's
 * own callback. The tests cover the connect-and-measure path, the difference between close and
 * disconnect for the remembered-sensor pref, and monitoring without Bluetooth permissions.
 */
package com.daltator.tracker

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daltator.tracker.BleHeartRateManager.Companion.CLIENT_CHARACTERISTIC_CONFIG
import com.daltator.tracker.BleHeartRateManager.Companion.HEART_RATE_MEASUREMENT
import com.daltator.tracker.BleHeartRateManager.Companion.HEART_RATE_SERVICE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BleHeartRateManagerTest {
    /**
     * JUnit creates a fresh instance for each test, so these fields are rebuilt for every test.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val prefs = TrackingPrefs(app)
    private val sensor: BluetoothDevice = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
    /**
     * The characteristic is declared notifiable and carries the client configuration descriptor,
     * which the manager writes to enable notifications; the latestWrittenBytes assertion checks
     * that write.
     */
    private val measurement = BluetoothGattCharacteristic(
        HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
    ).apply { addDescriptor(BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, 0)) }
    private val hrService = BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(measurement) }

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(sensor).setName("Polar H10")
        // Advertisement: one AD structure "complete list of 16-bit service UUIDs" = 0x180D.
        val record = ScanRecord.parseFromBytes(byteArrayOf(0x03, 0x03, 0x0D, 0x18))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(sensor, record, -60, 0L))
    }

    /**
     * Grants both scan and connect; the last test does not call this.
     */
    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    )

    /** Starts monitoring (the shadow scanner reports the sensor at once) and lets the sensor connect. */
    private fun BleHeartRateManager.connectSensor(): BluetoothGatt {
        startMonitoring()
        // last() takes the newest connection, so a second connectSensor in one test gets the new
        // GATT.
        val gatt = shadowOf(sensor).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(hrService)
        shadowOf(gatt).notifyConnection(sensor.address)
        return gatt
    }

    /** Delivers a notification through the callback the manager gave connectGatt (no shadow API for it). */
    private fun BluetoothGatt.notify(vararg bytes: Int) =
        shadowOf(this).gattCallback.onCharacteristicChanged(this, measurement, ByteArray(bytes.size) { bytes[it].toByte() })

    @Test
    fun scannedSensorConnectsEnablesNotificationsAndPublishesBpm() {
        grant()
        val manager = BleHeartRateManager(app, prefs)

        val gatt = manager.connectSensor()

        // Scanning has stopped once the sensor was found, and only one GATT was opened.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        assertEquals(1, shadowOf(sensor).bluetoothGatts.size)
        assertArrayEquals(
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            shadowOf(gatt).latestWrittenBytes,
        )
        assertTrue(prefs.hasConnectedHeartRate)
        // Flag byte 0x00 marks an 8-bit heart-rate value, here 72.
        gatt.notify(0x00, 72)
        assertEquals(
            HeartRateUiState(connected = true, deviceName = "Polar H10", bpm = 72, status = "Connected"),
            manager.state.value,
        )
        // Flag bit 0 set marks a 16-bit little-endian value: 0x2C + 0x01 × 256 = 300.
        gatt.notify(0x01, 0x2C, 0x01)
        assertEquals(300, manager.state.value.bpm)
    }

    @Test
    fun closeKeepsRememberedSensorButDisconnectForgetsIt() {
        grant()
        val manager = BleHeartRateManager(app, prefs)

        val first = manager.connectSensor()
        first.notify(0x00, 80)
        // close drops the connection and the reading but keeps the sensor remembered in prefs.
        manager.close()

        assertTrue(shadowOf(first).isClosed)
        assertTrue(prefs.hasConnectedHeartRate)
        assertFalse(manager.state.value.connected)
        assertNull(manager.state.value.bpm)

        val second = manager.connectSensor()
        // disconnect also forgets the sensor and clears the device name.
        manager.disconnect()

        assertTrue(shadowOf(second).isClosed)
        assertFalse(shadowOf(second).isConnected)
        assertFalse(prefs.hasConnectedHeartRate)
        assertEquals(
            HeartRateUiState(connected = false, deviceName = null, status = "Disconnected"),
            manager.state.value,
        )
    }

    @Test
    fun withoutPermissionsReportsNotGrantedAndDoesNotScan() {
        val manager = BleHeartRateManager(app, prefs)

        // There is no grant() call here, so the manager runs without the Bluetooth permissions.
        manager.startMonitoring()

        assertFalse(manager.state.value.permissionGranted)
        assertFalse(manager.state.value.scanning)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        assertTrue(shadowOf(sensor).bluetoothGatts.isEmpty())
    }
}
