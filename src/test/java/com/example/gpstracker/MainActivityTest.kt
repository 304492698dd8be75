package com.example.gpstracker

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpstracker.data.ble.BleGattCustomSpec
import com.example.gpstracker.data.model.BleConnectionState
import com.example.gpstracker.data.model.UserLocationSource
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.verify
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class MainActivityTest : TrackerTestBase() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun mapView(): MapView {
        lateinit var map: MapView
        fun find(view: View) {
            if (view is MapView) map = view else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        scenario.onActivity { find(it.window.decorView) }
        return map
    }

    @Test
    fun startShowsMapHeaderAndOverlay() {
        assertTrue(mapView().isShown)
        compose.onNodeWithText("Receiver: Disconnected").assertIsDisplayed()
        compose.onNodeWithText("Scan").assertIsDisplayed()
        compose.onNodeWithText("Plane: no telemetry yet").assertIsDisplayed()
    }

    // A phone's screen: Robolectric's default one is too short for the header and the map buttons.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun mapControlsSwitchLayerAndZoom() {
        val map = mapView()
        assertEquals("GoogleRoadmap", map.tileProvider.tileSource.name())
        compose.onNodeWithContentDescription("Toggle Satellite / Street Map Layer").performClick()
        compose.waitForIdle()
        assertEquals("GoogleHybrid", map.tileProvider.tileSource.name())

        val zoom = map.zoomLevelDouble
        compose.onNodeWithContentDescription("Zoom In").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(zoom + 1, map.zoomLevelDouble, 1e-6)
        compose.onNodeWithContentDescription("Zoom Out").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(zoom, map.zoomLevelDouble, 1e-6)
    }

    @Test
    fun scanDialogListsReceiverAndChoosingItConnects() {
        scanner.addScanResult(scanResult(-61))
        compose.onNodeWithText("Scan").performClick()
        compose.onNodeWithText("Scanning...").assertIsDisplayed()
        compose.onNodeWithText("$RECEIVER  RSSI: -61 dBm").assertIsDisplayed()
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertEquals(0, scanner.scanCallbacks.size)

        offer(gpsService())
        compose.onNodeWithText("Scan").performClick()
        compose.onNodeWithText("$RECEIVER  RSSI: -61 dBm").performClick()
        compose.waitForIdle()
        assertEquals(BleConnectionState.CONNECTING, viewModel.uiState.value.connectionState)
        shadowOf(gatt()).notifyConnection(RECEIVER)
        compose.onNodeWithText("Receiver: Connected").assertIsDisplayed()
        compose.onNodeWithText("GPS/RDT ($RECEIVER)").assertIsDisplayed()

        compose.onNodeWithText("Disconnect").performClick()
        compose.onNodeWithText("Receiver: Disconnected").assertIsDisplayed()
    }

    @Test
    fun overlayShowsTelemetryAndSourceChoiceMovesUser() {
        val gatt = connect()
        notify(gatt, BleGattCustomSpec.REMOTE_GPS_CHAR_UUID, remoteGps(37.5, -122.25, 150.0, 45.0, 90.0))
        notify(gatt, BleGattCustomSpec.LOCAL_DATA_CHAR_UUID, le(217_400_000, 57_800_000, 3_700_000))
        compose.onNodeWithText("Plane: 37.500000, -122.250000").assertIsDisplayed()
        compose.onNodeWithText("Alt: 150.0 m | Speed: 45.0 km/h | Course: 90°").assertIsDisplayed()
        compose.onNodeWithText("Handheld battery: 3.70 V").assertIsDisplayed()
        val fixes = ArgumentCaptor.forClass(LocationCallback::class.java)
        verify(locationClient).requestLocationUpdates(any(LocationRequest::class.java), fixes.capture(), any(Looper::class.java))
        fixes.value.onLocationResult(LocationResult.create(listOf(location(37.4, -122.2, 110.0).apply { speed = 5f; bearing = 90f })))
        compose.waitForIdle()
        // osmdroid turns a marker counter-clockwise by its rotation, so heading east is -90.
        val markers = mapView().overlays.filterIsInstance<Marker>().associateBy { it.title }
        assertEquals(-90f, markers.getValue("Model Airplane").rotation, 0f)
        assertEquals(-90f, markers.getValue("Phone GPS Position").rotation, 0f)

        compose.onNodeWithText("Handheld Receiver").performClick()
        compose.waitForIdle()
        val state = viewModel.uiState.value
        assertEquals(UserLocationSource.HANDHELD_RECEIVER, state.userLocationSource)
        compose.onNodeWithText(String.format("Distance: %.1f m", state.distanceToPlaneMeters)).assertIsDisplayed()
    }

    @Test
    fun networkIdDialogRejectsWrongInputAndSavesGoodId() {
        val gatt = connect()
        compose.onNodeWithText("Network ID").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("4294967296")
        compose.onNodeWithText("Must be a valid 32-bit unsigned integer").assertIsDisplayed()
        compose.onNodeWithText("Save Network ID").assertIsNotEnabled()

        field.performTextReplacement("123456")
        compose.onNodeWithText("Save Network ID").performClick()
        compose.waitForIdle()
        assertArrayEquals(le(123456), shadowOf(gatt).latestWrittenBytes)
        assertEquals(123456L, viewModel.uiState.value.networkId)
    }

    @Test
    fun errorMessageShowsInSnackbar() {
        shadowOf(adapter).setEnabled(false)
        compose.onNodeWithText("Scan").performClick()
        compose.onNodeWithText("Bluetooth is turned off").assertIsDisplayed()
    }
}
