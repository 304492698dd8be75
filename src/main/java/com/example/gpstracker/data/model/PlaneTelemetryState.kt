/*
 * Holds an immutable snapshot of tracker state: the BLE link, the plane's remote GPS data, the
 * handheld's local data and the phone's fix. Derived getters choose the user's position according
 * to userLocationSource. They then compute the distance and altitude gap to the plane, returning
 * null whenever a needed input is missing.
 */
package com.example.gpstracker.data.model

import android.location.Location
import com.example.gpstracker.data.ble.BleGattCustomSpec

data class PlaneTelemetryState(
    val connectionState: BleConnectionState = BleConnectionState.DISCONNECTED,
    val connectedDeviceName: String? = null,
    val connectedDeviceAddress: String? = null,
    val remoteGpsData: BleGattCustomSpec.RemoteGpsData? = null,
    val localData: BleGattCustomSpec.LocalData? = null,
    val phoneLocation: Location? = null,
    val userLocationSource: UserLocationSource = UserLocationSource.PHONE_GPS,
    val networkId: Long? = null,
    val errorMessage: String? = null
) {
    /**
     * Returns a latitude and longitude pair taken from the selected source, or null if that source
     * has no data yet.
     */
    val currentUserPosition: Pair<Double, Double>?
        get() = when (userLocationSource) {
            UserLocationSource.PHONE_GPS -> phoneLocation?.let { Pair(it.latitude, it.longitude) }
            UserLocationSource.HANDHELD_RECEIVER -> localData?.let { Pair(it.latitude, it.longitude) }
        }

    val currentUserAltitude: Double?
        get() = when (userLocationSource) {
            UserLocationSource.PHONE_GPS -> phoneLocation?.altitude
            // The phone's altitude is used for the handheld source as well
            UserLocationSource.HANDHELD_RECEIVER -> phoneLocation?.altitude
        }

    val distanceToPlaneMeters: Float?
        get() {
            val user = currentUserPosition ?: return null
            val plane = remoteGpsData ?: return null
            // Location.distanceBetween writes the distance in meters into results[0].
            val results = FloatArray(1)
            Location.distanceBetween(
                user.first, user.second,
                plane.latitude, plane.longitude,
                results
            )
            return results[0]
        }

    /**
     * Returns null if either altitude is missing. For example, a plane at 150 and a user at 100
     * gives 50.
     */
    val altitudeDifferenceMeters: Double?
        get() {
            val planeAlt = remoteGpsData?.altitude ?: return null
            val userAlt = currentUserAltitude ?: return null
            return planeAlt - userAlt // positive == plane is higher
        }
}
