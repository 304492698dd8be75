/*
 * Drives the Bluetooth LE link to the GPS/RDT receiver and publishes it as StateFlows that the view
 * model reads. startScan looks for receivers by the spec's device name or GPS service and keeps one
 * entry per address with its latest RSSI. connectDevice opens GATT, finds the GPS service, turns on
 * notifications of the remote GPS and local data characteristics and reads the network id, one GATT
 * operation at a time, and only then reports CONNECTED. Notifications are parsed with
 * BleGattCustomSpec; a payload it rejects changes nothing. Errors give errorMessage, and ERROR
 * where the link itself fails.
 */
package com.example.gpstracker.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.example.gpstracker.data.model.BleConnectionState
import com.example.gpstracker.data.model.DiscoveredDevice
import com.example.gpstracker.data.model.PlaneTelemetryState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

@SuppressLint("MissingPermission")
class BleConnectionManager(private val context: Context) {
    private val adapter: BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Only the link's fields are filled here: connection state, device, telemetry, network id and
     * error. The view model adds the phone's fix and the position source.
     */
    private val _state = MutableStateFlow(PlaneTelemetryState())
    val state: StateFlow<PlaneTelemetryState> = _state

    private val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices

    private var gatt: BluetoothGatt? = null
    private var pendingNetworkId: Long? = null

    /** Each step starts one GATT operation and returns false if none started; its callback runs the next. */
    private val setupSteps = ArrayDeque<(BluetoothGatt) -> Boolean>()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val found = DiscoveredDevice(
                name = result.scanRecord?.deviceName ?: result.device.name ?: BleGattCustomSpec.DEVICE_NAME,
                address = result.device.address,
                rssi = result.rssi
            )
            _discoveredDevices.update { devices ->
                if (devices.none { it.address == found.address }) devices + found
                else devices.map { if (it.address == found.address) found else it }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            fail("Scan failed (error $errorCode)")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g != gatt) return
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Before CONNECTED this is a failed connection; after it, a link the receiver dropped.
                val failed = _state.value.connectionState == BleConnectionState.CONNECTING
                if (failed) fail("Connection failed (status $status)") else disconnect()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(BleGattCustomSpec.GPS_SERVICE_UUID)
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                fail("GPS service not found on the device")
                return
            }
            setupSteps.clear()
            listOf(BleGattCustomSpec.REMOTE_GPS_CHAR_UUID, BleGattCustomSpec.LOCAL_DATA_CHAR_UUID)
                .mapNotNull { service.getCharacteristic(it) }
                .forEach { c -> setupSteps.add { enableNotifications(it, c) } }
            service.getCharacteristic(BleGattCustomSpec.NETWORK_ID_CHAR_UUID)?.let { c ->
                setupSteps.add { it.readCharacteristic(c) }
            }
            nextSetupStep(g)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            nextSetupStep(g)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && c.uuid == BleGattCustomSpec.NETWORK_ID_CHAR_UUID) {
                BleGattCustomSpec.parseNetworkId(value)?.let { id -> _state.update { it.copy(networkId = id) } }
            }
            nextSetupStep(g)
        }

        // Below API 33 only these two-argument forms are called.
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            onCharacteristicRead(g, c, c.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            when (c.uuid) {
                BleGattCustomSpec.REMOTE_GPS_CHAR_UUID -> BleGattCustomSpec.parseRemoteGpsData(value)
                    ?.let { data -> _state.update { it.copy(remoteGpsData = data) } }
                BleGattCustomSpec.LOCAL_DATA_CHAR_UUID -> BleGattCustomSpec.parseLocalData(value)
                    ?.let { data -> _state.update { it.copy(localData = data) } }
            }
        }

        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            onCharacteristicChanged(g, c, c.value ?: return)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid != BleGattCustomSpec.NETWORK_ID_CHAR_UUID) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _state.update { it.copy(networkId = pendingNetworkId) }
            } else {
                report("Writing the network id failed (status $status)")
            }
        }
    }

    fun startScan() {
        val scanner = enabledAdapter()?.bluetoothLeScanner ?: return
        stopScan()
        _discoveredDevices.value = emptyList()
        _state.update { it.copy(connectionState = BleConnectionState.SCANNING, errorMessage = null) }
        val filters = listOf(
            ScanFilter.Builder().setDeviceName(BleGattCustomSpec.DEVICE_NAME).build(),
            ScanFilter.Builder().setServiceUuid(ParcelUuid(BleGattCustomSpec.GPS_SERVICE_UUID)).build()
        )
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, scanCallback)
    }

    fun stopScan() {
        if (_state.value.connectionState != BleConnectionState.SCANNING) return
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        _state.update { it.copy(connectionState = BleConnectionState.DISCONNECTED) }
    }

    fun connectDevice(address: String) {
        stopScan()
        val device: BluetoothDevice = enabledAdapter()?.getRemoteDevice(address) ?: return
        closeGatt()
        val name = _discoveredDevices.value.find { it.address == address }?.name ?: device.name
        _state.update {
            it.copy(
                connectionState = BleConnectionState.CONNECTING,
                connectedDeviceName = name,
                connectedDeviceAddress = address,
                errorMessage = null
            )
        }
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        stopScan()
        closeGatt()
        _state.update {
            it.copy(connectionState = BleConnectionState.DISCONNECTED, connectedDeviceName = null, connectedDeviceAddress = null)
        }
    }

    fun writeNetworkId(networkId: Long) {
        val g = gatt
        val c = g?.getService(BleGattCustomSpec.GPS_SERVICE_UUID)?.getCharacteristic(BleGattCustomSpec.NETWORK_ID_CHAR_UUID)
        if (g == null || c == null || _state.value.connectionState != BleConnectionState.CONNECTED) {
            report("Not connected: connect to a GPS/RDT receiver first")
            return
        }
        pendingNetworkId = networkId
        val bytes = BleGattCustomSpec.encodeNetworkId(networkId)
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
        } else {
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            c.value = bytes
            @Suppress("DEPRECATION")
            g.writeCharacteristic(c)
        }
        if (!started) report("Writing the network id failed")
    }

    private fun enableNotifications(g: BluetoothGatt, c: BluetoothGattCharacteristic): Boolean {
        g.setCharacteristicNotification(c, true)
        val cccd = c.getDescriptor(BleGattCustomSpec.CCCD_UUID) ?: return false
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, enable) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            cccd.value = enable
            @Suppress("DEPRECATION")
            g.writeDescriptor(cccd)
        }
    }

    private fun nextSetupStep(g: BluetoothGatt) {
        while (setupSteps.isNotEmpty()) {
            if (setupSteps.removeFirst()(g)) return
        }
        if (g == gatt && _state.value.connectionState == BleConnectionState.CONNECTING) {
            _state.update { it.copy(connectionState = BleConnectionState.CONNECTED) }
        }
    }

    private fun enabledAdapter(): BluetoothAdapter? = when {
        adapter == null -> null.also { fail("Bluetooth is not available on this device") }
        !adapter.isEnabled -> null.also { fail("Bluetooth is turned off") }
        else -> adapter
    }

    /** Forgets the link before ending it, so the callbacks that closing brings are ignored. */
    private fun closeGatt() {
        val g = gatt ?: return
        gatt = null
        setupSteps.clear()
        g.disconnect()
        g.close()
    }

    private fun report(message: String) {
        _state.update { it.copy(errorMessage = message) }
    }

    private fun fail(message: String) {
        closeGatt()
        _state.update {
            it.copy(
                connectionState = BleConnectionState.ERROR,
                connectedDeviceName = null,
                connectedDeviceAddress = null,
                errorMessage = message
            )
        }
    }
}
