/*
 * Starts MainActivity under Robolectric as the app runs: permissions granted, Play services'
 * FusedLocationProviderClient played by a Mockito double, and the GPS/RDT receiver played through
 * Robolectric's Bluetooth shadows.
 */
package com.example.gpstracker

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.gpstracker.data.ble.BleGattCustomSpec
import com.example.gpstracker.ui.TrackerViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.junit.After
import org.junit.Before
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

const val RECEIVER = "AA:BB:CC:DD:EE:01"

abstract class TrackerTestBase {
    val app: Application = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val locationClient: FusedLocationProviderClient = Mockito.mock(FusedLocationProviderClient::class.java)
    private lateinit var locationServices: MockedStatic<LocationServices>
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launchApp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf(adapter).setEnabled(true)
        Mockito.`when`(locationClient.lastLocation).thenReturn(Tasks.forResult(null))
        locationServices = Mockito.mockStatic(LocationServices::class.java)
        locationServices.`when`<FusedLocationProviderClient> {
            LocationServices.getFusedLocationProviderClient(any(Context::class.java))
        }.thenReturn(locationClient)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
    }

    @After
    fun closeApp() {
        scenario.close()
        locationServices.close()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val viewModel: TrackerViewModel
        get() {
            lateinit var vm: TrackerViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[TrackerViewModel::class.java] }
            return vm
        }

    val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    /** An advertisement of the receiver, named as the spec says. */
    fun scanResult(rssi: Int = -60): ScanResult {
        val device = adapter.getRemoteDevice(RECEIVER)
        shadowOf(device).setName(BleGattCustomSpec.DEVICE_NAME)
        val name = BleGattCustomSpec.DEVICE_NAME.toByteArray()
        val parse = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
        val record = parse.invoke(null, byteArrayOf((name.size + 1).toByte(), 0x09) + name) as ScanRecord
        return ScanResult(device, record, rssi, 0)
    }

    /** The receiver's GPS service: two notifying characteristics with a CCCD each, and the network id. */
    fun gpsService(networkId: Long = 123L): BluetoothGattService {
        val service = BluetoothGattService(BleGattCustomSpec.GPS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(BleGattCustomSpec.REMOTE_GPS_CHAR_UUID, BleGattCustomSpec.LOCAL_DATA_CHAR_UUID).forEach { uuid ->
            val c = BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            c.addDescriptor(BluetoothGattDescriptor(BleGattCustomSpec.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(c)
        }
        val id = BluetoothGattCharacteristic(
            BleGattCustomSpec.NETWORK_ID_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        @Suppress("DEPRECATION")
        id.value = BleGattCustomSpec.encodeNetworkId(networkId)
        service.addCharacteristic(id)
        return service
    }

    /** Makes the receiver offer [service] to the next GATT connection, as a real one would. */
    fun offer(service: BluetoothGattService) {
        val device = adapter.getRemoteDevice(RECEIVER)
        shadowOf(device).setName(BleGattCustomSpec.DEVICE_NAME)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            service.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        }
    }

    /** The link that the app opened to the receiver. */
    fun gatt(): BluetoothGatt = shadowOf(adapter.getRemoteDevice(RECEIVER)).bluetoothGatts.last()

    /** Connects the app to a receiver with [service] through the view model, as the scan dialog does. */
    fun connect(service: BluetoothGattService = gpsService()): BluetoothGatt {
        offer(service)
        viewModel.connectDevice(RECEIVER)
        shadowOf(gatt()).notifyConnection(RECEIVER)
        idle()
        return gatt()
    }

    /** The receiver sends [bytes] as a notification of the characteristic [uuid]. */
    fun notify(gatt: BluetoothGatt, uuid: java.util.UUID, bytes: ByteArray) {
        val c = gatt.getService(BleGattCustomSpec.GPS_SERVICE_UUID).getCharacteristic(uuid)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c, bytes)
        idle()
    }

    /** Little-endian 32-bit fields, as the receiver puts them on the wire. */
    fun le(vararg raw: Long): ByteArray {
        val buffer = ByteBuffer.allocate(4 * raw.size).order(ByteOrder.LITTLE_ENDIAN)
        raw.forEach { buffer.putInt(it.toInt()) }
        return buffer.array()
    }

    /** A remote GPS payload: each value as uint32 of (value + 180) * 1e6. */
    fun remoteGps(vararg values: Double) = le(*values.map { ((it + 180) * 1_000_000).toLong() }.toLongArray())

    fun location(latitude: Double, longitude: Double, altitude: Double) = Location("fused").apply {
        this.latitude = latitude
        this.longitude = longitude
        this.altitude = altitude
    }
}
