/*
 * Hosts the app's Compose UI: on creation it turns on edge-to-edge drawing, then sets
 * PhoneGpsTracker as the root content.
 */
package com.example.gpstracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.gpstracker.ui.TrackerViewModel
import com.example.gpstracker.ui.components.ControlHeader
import com.example.gpstracker.ui.components.DeviceScanDialog
import com.example.gpstracker.ui.components.NetworkIdDialog
import com.example.gpstracker.ui.components.PermissionHandler
import com.example.gpstracker.ui.components.TelemetryOverlay
import com.example.gpstracker.ui.map.OsmMapView

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PhoneGpsTracker()
        }
    }
}

/*
 * Draws the tracker's single screen from one uiState collected from the view model: a full-size
 * map, a control header on top and a telemetry overlay at the bottom. Button callbacks pass user
 * actions to the view model. Two local flags decide whether the device-scan and network-id dialogs
 * appear. Location updates begin only after PermissionHandler reports granted permissions, and any
 * error text in uiState is shown as a snackbar.
 */
/**
 * Main composable that orchestrates the entire application UI.
 * 
 * This composable:
 * 1. Handles permissions automatically
 * 2. Manages dialog state
 * 3. Coordinates between UI components and ViewModel
 * 4. Displays error messages via Snackbar
 */
@Composable
fun PhoneGpsTracker(
    viewModel: TrackerViewModel = viewModel()
) {
    // Collect state from ViewModel
    val uiState by viewModel.uiState.collectAsState()
    // Discovered devices come from their own flow rather than from uiState. They are read only by
    // the scan dialog, so the list can change without touching the rest of the screen's state.
    val discoveredDevices by viewModel.discoveredDevices.collectAsState()
    
    // Dialog state
    var showScanDialog by remember { mutableStateOf(false) }
    // Both flags are held with remember, so they survive recomposition but reset to false whenever
    // this composition is recreated.
    var showNetworkIdDialog by remember { mutableStateOf(false) }
    
    // Snackbar for error messages
    val snackbarHostState = remember { SnackbarHostState() }
    
    // Handle permissions
    PermissionHandler(
        onPermissionsGranted = {
            viewModel.startLocationUpdates()
        }
    )
    
    // Show error messages in Snackbar
    LaunchedEffect(uiState.errorMessage) {
        // The effect is keyed on the message text, so it restarts only when that text changes.
        // Repeating the same message does not show it again, and null shows nothing. A new message
        // cancels the suspended showSnackbar call still waiting on the previous one.
        uiState.errorMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
        }
    }
    
    // Children of the Box draw in order, so the map is drawn first and the header and overlay
    // appear above it.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Map as background
            OsmMapView(
                state = uiState,
                modifier = Modifier.fillMaxSize()
            )
            
            // Control header at top
            ControlHeader(
                uiState = uiState,
                onScanClick = { 
                    showScanDialog = true
                    viewModel.startScan()
                },
                onDisconnectClick = { viewModel.disconnect() },
                onLocationModeChange = { viewModel.setUserLocationSource(it) },
                onConfigClick = { showNetworkIdDialog = true },
                modifier = Modifier.align(Alignment.TopCenter)
            )
            
            // Telemetry overlay at bottom
            TelemetryOverlay(
                uiState = uiState,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
    
    // Scan dialog
    if (showScanDialog) {
        // The spinner state is derived by comparing connectionState with SCANNING. Choosing a
        // device closes the dialog right after asking for a connection, without waiting for the
        // result. Rescan restarts the scan while the dialog stays open.
        DeviceScanDialog(
            devices = discoveredDevices,
            isScanning = uiState.connectionState == com.example.gpstracker.data.model.BleConnectionState.SCANNING,
            onDeviceSelected = { device ->
                viewModel.connectDevice(device.address)
                showScanDialog = false
            },
            onRescan = { viewModel.startScan() },
            onDismiss = { 
                viewModel.stopScan()
                showScanDialog = false 
            }
        )
    }
    
    // Network ID dialog
    if (showNetworkIdDialog) {
        // The dialog starts from uiState.networkId. onSaveNetworkId only forwards the new id to
        // writeNetworkId, and the flag is cleared only through onDismissRequest.
        NetworkIdDialog(
            currentNetworkId = uiState.networkId,
            onSaveNetworkId = { newId -> viewModel.writeNetworkId(newId) },
            onDismissRequest = { showNetworkIdDialog = false }
        )
    }
}
