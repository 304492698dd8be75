/*
 * Holds the BLE GATT identifiers for the GPS/RDT device and converts characteristic payloads
 * between bytes and Kotlin values. Each parse function rejects arrays that are too short by
 * returning null. Otherwise it decodes fixed-width little-endian fields in order into a data class
 * stamped with the time of parsing. Network ID is the only value also encoded for writing, as four
 * bytes that parseNetworkId reads back.
 */
package com.example.gpstracker.data.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Spec in plain language:
 *
 * <ul>
 *     <li>BASE_UUID Prefix: 19B1xxxx-E8F2-537E-4F6C-D104768A1214</li>
 *     <li>Device Name: GPS/RDT</li>
 *     <li>GPS Service UUID: 19B10000-E8F2-537E-4F6C-D104768A1214</li>
 *     <li>Remote GPS Data / Motion Characteristic: 19B10001-E8F2-537E-4F6C-D104768A1214</li>
 *     <li>Network ID Characteristic: 19B10002-E8F2-537E-4F6C-D104768A1214</li>
 *     <li>Local GPS Data Characteristic: 19B10003-E8F2-537E-4F6C-D104768A1214</li>
 *     <li>CCCD (Notifications): 00002902-0000-1000-8000-00805f9b34fb</li>
 * </ul>
 *
 */
object BleGattCustomSpec {

    const val DEVICE_NAME = "GPS/RDT"

    /** Custom 128-bit GPS service UUID. */
    val GPS_SERVICE_UUID: UUID = UUID.fromString("19B10000-E8F2-537E-4F6C-D104768A1214")

    /** Characteristic carrying remote latitude/longitude/altitude/speed/course. */
    val REMOTE_GPS_CHAR_UUID: UUID = UUID.fromString("19B10001-E8F2-537E-4F6C-D104768A1214")

    /** Characteristic used to configure Network ID. */
    val NETWORK_ID_CHAR_UUID: UUID = UUID.fromString("19B10002-E8F2-537E-4F6C-D104768A1214")

    /** Characteristic exposing local latitude, longitude and battery voltage. */
    val LOCAL_DATA_CHAR_UUID: UUID = UUID.fromString("19B10003-E8F2-537E-4F6C-D104768A1214")

    /** Standard Client Characteristic Configuration descriptor. */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Below 2^31, so encodeNetworkId and parseNetworkId round-trip it unchanged.
     */
    const val DEFAULT_NETWORK_ID: Long = 734_859_828L

    /**
     * timestampMillis is not on the wire; it defaults to when the object is built, which is parse
     * time.
     */
    data class RemoteGpsData(
        val latitude: Double,
        val longitude: Double,
        val altitude: Double,
        val speed: Double,
        val course: Double,
        val timestampMillis: Long = System.currentTimeMillis(),
    )

    data class LocalData(
        val latitude: Double,
        val longitude: Double,
        val batteryVoltage: Double,
        val timestampMillis: Long = System.currentTimeMillis(),
    )

    /**
     * Wire format for remote GPS payload.
     * Five values encoded as little-endian uint32 (value + 180) * 1e6.
     */
    fun parseRemoteGpsData(bytes: ByteArray): RemoteGpsData? {
        /**
         * Five 4-byte fields need 20 bytes; any trailing bytes are ignored.
         */
        if (bytes.size < 20) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * Each call consumes the next four bytes, so the argument order below fixes the field
         * order. The mask reads them as unsigned: raw 217_000_000 gives 217.0 - 180 = 37.0.
         */
        fun nextField(): Double = (buffer.int.toLong() and 0xFFFFFFFFL) / 1_000_000.0 - 180.0
        return RemoteGpsData(
            latitude = nextField(),
            longitude = nextField(),
            altitude = nextField(),
            speed = nextField(),
            course = nextField(),
        )
    }

    /**
     * Wire format for local data payload.
     * Latitude and longitude as little-endian int32 (deg + 180) * 1e6,
     * followed by battery voltage as uint32 volts * 1e6.
     */
    fun parseLocalData(bytes: ByteArray): LocalData? {
        if (bytes.size < 12) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Latitude and longitude are read as signed ints, unlike the masked battery field.
        val latRaw = buffer.int
        val lonRaw = buffer.int
        // Example: raw 3_700_000 gives 3.7 volts, with no offset.
        val batteryRaw = buffer.int.toLong() and 0xFFFFFFFFL
        return LocalData(
            latitude = latRaw / 1_000_000.0 - 180.0,
            longitude = lonRaw / 1_000_000.0 - 180.0,
            batteryVoltage = batteryRaw / 1_000_000.0,
        )
    }

    fun parseNetworkId(bytes: ByteArray): Long? {
        if (bytes.size < 4) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Masking keeps values of 2^31 and above positive, matching the unsigned range.
        return buffer.int.toLong() and 0xFFFFFFFFL
    }

    fun encodeNetworkId(networkId: Long): ByteArray {
        val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        // toInt keeps only the low 32 bits, which is the inverse of the mask in parseNetworkId.
        buffer.putInt(networkId.toInt())
        return buffer.array()
    }
}
