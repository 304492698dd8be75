/*
 * One BLE scan result: name, address and received signal strength.
 */
package com.example.gpstracker.data.model

data class DiscoveredDevice(
    val name: String,
    val address: String,
    val rssi: Int
)
