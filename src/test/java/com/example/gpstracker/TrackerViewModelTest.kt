/*
 * Tests the tracker view model end to end, driving it through mocked phone location callbacks and
 * Robolectric shadows of the Bluetooth adapter, scanner and GATT connection, then asserting on the
 * view model's UI state. Each test pushes events in (location fixes, scan results, characteristic
 * notifications, connection changes), calls idle() so the resulting updates can complete, and
 * checks the state afterwards. The tests cover how the user position source is chosen, scan
 * de-duplication, GATT setup and telemetry parsing, network id writes, and the error paths for
 * link loss, a missing service, no connection and Bluetooth being off.
 */
package com.example.gpstracker

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpstracker.data.ble.BleGattCustomSpec
import com.example.gpstracker.data.model.BleConnectionState
import com.example.gpstracker.data.model.DiscoveredDevice
import com.example.gpstracker.data.model.UserLocationSource
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.verify
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(AndroidJUnit4::class)
class TrackerViewModelTest : TrackerTestBase() {
    /**
     * A getter rather than a stored val, so each read returns the current state value instead of a
     * snapshot taken when the test started.
     */
    private val state get() = viewModel.uiState.value

    @Test
    fun grantedPermissionsStartPhoneFixesAndSourceChoosesUserPosition() {
        val callback = ArgumentCaptor.forClass(LocationCallback::class.java)
        // Nothing is called before this verify, so location updates must already have been
        // requested by the time the test body runs. The captor grabs the callback so the test can
        // push fixes into it.
        verify(locationClient).requestLocationUpdates(any(LocationRequest::class.java), callback.capture(), any(Looper::class.java))
        callback.value.onLocationResult(LocationResult.create(listOf(location(37.0, -122.0, 100.0))))
        idle()
        assertEquals(37.0 to -122.0, state.currentUserPosition)
        // A second fix replaces the first one, and it also becomes the phone altitude that is used
        // later (110 m).
        callback.value.onLocationResult(LocationResult.create(listOf(location(37.1, -122.1, 110.0))))
        idle()
        assertEquals(37.1, state.phoneLocation!!.latitude, 0.0)
        assertEquals(37.1 to -122.1, state.currentUserPosition)

        val gatt = connect()
        notify(gatt, BleGattCustomSpec.LOCAL_DATA_CHAR_UUID, le(217_400_000, 57_800_000, 3_700_000))
        notify(gatt, BleGattCustomSpec.REMOTE_GPS_CHAR_UUID, remoteGps(37.5, -122.25, 150.0, 45.0, 90.0))
        // The asserted position below, 37.4 and -122.2, is not the remote fix (37.5, -122.25).
        // That shows the handheld source takes its position from the local data notification.
        viewModel.setUserLocationSource(UserLocationSource.HANDHELD_RECEIVER)
        idle()
        // The altitude gap is the remote altitude minus the phone altitude: 150 - 110 = 40.
        assertEquals(37.4, state.currentUserPosition!!.first, 1e-9)
        assertEquals(-122.2, state.currentUserPosition!!.second, 1e-9)
        // The altitude gap still uses the phone's altitude.
        assertEquals(40.0, state.altitudeDifferenceMeters!!, 1e-6)
    }

    @Test
    fun scanKeepsOneEntryPerReceiverWithItsLatestRssiAndStops() {
        viewModel.startScan()
        idle()
        assertEquals(BleConnectionState.SCANNING, state.connectionState)
        // single() also asserts that startScan registered exactly one callback.
        val callback = scanner.scanCallbacks.single()
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(-70))
        // A second result from the same address replaces the -70 reading, so the list still has
        // one entry, now with -50.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(-50))
        assertEquals(listOf(DiscoveredDevice("GPS/RDT", RECEIVER, -50)), viewModel.discoveredDevices.value)
        viewModel.stopScan()
        idle()
        // stopScan must unregister the callback, not just change the state.
        assertEquals(0, scanner.scanCallbacks.size)
        assertEquals(BleConnectionState.DISCONNECTED, state.connectionState)
    }

    @Test
    fun connectEnablesNotificationsReadsNetworkIdAndParsesTelemetry() {
        val gatt = connect(gpsService(networkId = 734_859_828L))
        assertEquals(BleConnectionState.CONNECTED, state.connectionState)
        assertEquals("GPS/RDT" to RECEIVER, state.connectedDeviceName to state.connectedDeviceAddress)
        assertEquals(734_859_828L, state.networkId)
        // This is the standard client configuration value that enables notifications, written
        // during connect.
        assertArrayEquals(byteArrayOf(1, 0), shadowOf(gatt).latestWrittenBytes)

        notify(gatt, BleGattCustomSpec.REMOTE_GPS_CHAR_UUID, remoteGps(37.5, -122.25, 150.0, 45.0, 90.0))
        val plane = state.remoteGpsData!!
        assertEquals(listOf(37.5, -122.25, 150.0, 45.0, 90.0), listOf(plane.latitude, plane.longitude, plane.altitude, plane.speed, plane.course))
        notify(gatt, BleGattCustomSpec.LOCAL_DATA_CHAR_UUID, le(217_400_000, 57_800_000, 3_700_000))
        assertEquals(3.7, state.localData!!.batteryVoltage, 1e-9)

        // A payload too short to parse changes nothing.
        notify(gatt, BleGattCustomSpec.REMOTE_GPS_CHAR_UUID, ByteArray(8))
        // Data class equality shows that every field of the earlier fix survived the short
        // payload.
        assertEquals(plane, state.remoteGpsData)

        // 4,000,000,000 is above the signed 32-bit maximum, so this checks that the full value
        // reaches both the written bytes and the state.
        viewModel.writeNetworkId(4_000_000_000L)
        idle()
        assertArrayEquals(le(4_000_000_000L), shadowOf(gatt).latestWrittenBytes)
        assertEquals(4_000_000_000L, state.networkId)

        viewModel.disconnect()
        idle()
        assertEquals(BleConnectionState.DISCONNECTED, state.connectionState)
        assertNull(state.connectedDeviceAddress)
    }

    @Test
    fun failedWriteKeepsTheOldNetworkIdAndReportsIt() {
        val gatt = connect()
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        viewModel.writeNetworkId(99L)
        idle()
        // The id read during connect (123) is kept because the write callback reported
        // GATT_FAILURE.
        assertEquals(123L, state.networkId)
        assertEquals(BleConnectionState.CONNECTED, state.connectionState)
        // Only the prefix is checked, so the message can carry extra detail after it.
        assertEquals(true, state.errorMessage?.startsWith("Writing the network id failed"))
    }

    @Test
    fun linkLossBeforeConnectedIsAnErrorAndAfterItADisconnect() {
        offer(gpsService())
        viewModel.connectDevice(RECEIVER)
        idle()
        assertEquals(BleConnectionState.CONNECTING, state.connectionState)
        // The link drops while the state is still CONNECTING, so it must become ERROR, and the
        // status code appears in the message.
        shadowOf(adapter.getRemoteDevice(RECEIVER)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals(BleConnectionState.ERROR, state.connectionState)
        assertEquals("Connection failed (status 133)", state.errorMessage)

        connect()
        assertEquals(BleConnectionState.CONNECTED, state.connectionState)
        // The same drop after CONNECTED is treated as an ordinary disconnect, not an error.
        shadowOf(adapter.getRemoteDevice(RECEIVER)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals(BleConnectionState.DISCONNECTED, state.connectionState)
    }

    @Test
    fun receiverWithoutGpsServiceIsAnError() {
        // 0x180F is the standard Bluetooth Battery Service UUID, so the device offers a service,
        // but not the GPS one.
        connect(BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        assertEquals(BleConnectionState.ERROR, state.connectionState)
        assertEquals("GPS service not found on the device", state.errorMessage)
    }

    @Test
    fun writeWithoutLinkAndBluetoothOffGiveErrors() {
        // No connect() has been called, so the write is rejected and no network id is ever set.
        viewModel.writeNetworkId(5L)
        idle()
        assertEquals("Not connected: connect to a GPS/RDT receiver first", state.errorMessage)
        assertNull(state.networkId)

        shadowOf(adapter).setEnabled(false)
        viewModel.startScan()
        idle()
        assertEquals(BleConnectionState.ERROR, state.connectionState)
        assertEquals("Bluetooth is turned off", state.errorMessage)
        // With Bluetooth off, startScan reports an error and registers no scan callback.
        assertEquals(0, scanner.scanCallbacks.size)
    }
}
