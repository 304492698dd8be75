/*
 * Owns the phone's location updates and the BLE link, and joins them into the one uiState that the
 * screen draws: the link's state from BleConnectionManager, the phone's fix from
 * PhoneLocationManager and the chosen user position source. User actions are handed on to the two
 * managers; clearing the view model stops the location updates and closes the link.
 */
package com.example.gpstracker.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.gpstracker.data.ble.BleConnectionManager
import com.example.gpstracker.data.location.PhoneLocationManager
import com.example.gpstracker.data.model.DiscoveredDevice
import com.example.gpstracker.data.model.PlaneTelemetryState
import com.example.gpstracker.data.model.UserLocationSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class TrackerViewModel(application: Application) : AndroidViewModel(application) {
    private val phoneLocationManager = PhoneLocationManager(application)
    private val bleConnectionManager = BleConnectionManager(application)
    private val userLocationSource = MutableStateFlow(UserLocationSource.PHONE_GPS)

    val uiState: StateFlow<PlaneTelemetryState> = combine(
        bleConnectionManager.state,
        phoneLocationManager.locationFlow,
        userLocationSource
    ) { link, phoneLocation, source ->
        link.copy(phoneLocation = phoneLocation, userLocationSource = source)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, PlaneTelemetryState())

    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = bleConnectionManager.discoveredDevices

    fun startLocationUpdates() = phoneLocationManager.startLocationUpdates()

    fun startScan() = bleConnectionManager.startScan()

    fun stopScan() = bleConnectionManager.stopScan()

    fun connectDevice(address: String) = bleConnectionManager.connectDevice(address)

    fun disconnect() = bleConnectionManager.disconnect()

    fun writeNetworkId(networkId: Long) = bleConnectionManager.writeNetworkId(networkId)

    fun setUserLocationSource(source: UserLocationSource) {
        userLocationSource.value = source
    }

    override fun onCleared() {
        phoneLocationManager.stopLocationUpdates()
        bleConnectionManager.disconnect()
    }
}
