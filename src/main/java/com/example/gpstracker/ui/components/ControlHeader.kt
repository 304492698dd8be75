/*
 * Shows the link's state and the connected receiver at the top of the screen, with the actions that
 * act on it: scan while not connected, disconnect while connected, the network id dialog, and the
 * choice of where the user's position comes from.
 */
package com.example.gpstracker.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpstracker.data.model.BleConnectionState
import com.example.gpstracker.data.model.PlaneTelemetryState
import com.example.gpstracker.data.model.UserLocationSource

@Composable
fun ControlHeader(
    uiState: PlaneTelemetryState,
    onScanClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    onLocationModeChange: (UserLocationSource) -> Unit,
    onConfigClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier.fillMaxWidth().padding(8.dp)) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Receiver: " + uiState.connectionState.name.lowercase().replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.titleSmall
                    )
                    if (uiState.connectedDeviceAddress != null) {
                        Text(
                            text = "${uiState.connectedDeviceName ?: "Unknown"} (${uiState.connectedDeviceAddress})",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                TextButton(onClick = onConfigClick) {
                    Text("Network ID")
                }
                if (uiState.connectionState == BleConnectionState.CONNECTED) {
                    Button(onClick = onDisconnectClick) { Text("Disconnect") }
                } else {
                    Button(onClick = onScanClick) { Text("Scan") }
                }
            }
            Row {
                UserLocationSource.entries.forEach { source ->
                    FilterChip(
                        selected = uiState.userLocationSource == source,
                        onClick = { onLocationModeChange(source) },
                        label = { Text(if (source == UserLocationSource.PHONE_GPS) "Phone GPS" else "Handheld Receiver") },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
        }
    }
}
