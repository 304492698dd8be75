/*
 * Streams the phone's position from the fused location provider into a StateFlow that observers
 * read. startLocationUpdates registers one shared callback for high-accuracy fixes on the main
 * looper and seeds the flow with the last known fix. stopLocationUpdates unregisters that same
 * callback instance, so the two calls pair up. Once the flow holds a fix it never goes back to
 * null.
 */
package com.example.gpstracker.data.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PhoneLocationManager(context: Context) {
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    
    /**
     * Starts as null until the first fix arrives, and each later non-null fix replaces the
     * previous one.
     */
    private val _locationFlow = MutableStateFlow<Location?>(null)
    val locationFlow: StateFlow<Location?> = _locationFlow

    /**
     * Kept in a field so that removeLocationUpdates receives the same instance that was
     * registered.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.lastLocation?.let { location ->
                _locationFlow.value = location
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // Asks for a fix about every 1000 ms but accepts fixes as often as every 500 ms.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(500L)
            .build()

        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            
            // Get last known
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    _locationFlow.value = location
                }
            }
        } catch (e: Exception) {
            // Failures are printed and swallowed, which leaves the flow unchanged.
            e.printStackTrace()
        }
    }

    fun stopLocationUpdates() {
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
