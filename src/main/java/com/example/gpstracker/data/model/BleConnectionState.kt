/*
 * Stages of the BLE link lifecycle, including an error state.
 */
package com.example.gpstracker.data.model

enum class BleConnectionState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED, ERROR }
