/*
 * Lists the GPS/RDT receivers that the scan found, each with its name, address and RSSI; touching one
 * selects it. A progress bar shows while the scan runs; Rescan scans again and Cancel dismisses.
 */
package com.example.gpstracker.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpstracker.data.model.DiscoveredDevice

@Composable
fun DeviceScanDialog(
    devices: List<DiscoveredDevice>,
    isScanning: Boolean,
    onDeviceSelected: (DiscoveredDevice) -> Unit,
    onRescan: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Select GPS/RDT Receiver", style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                if (isScanning) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Scanning...", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (devices.isEmpty()) {
                    Text("No receivers found", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                devices.forEach { device ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDeviceSelected(device) }
                            .padding(vertical = 8.dp)
                    ) {
                        Text(device.name, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            text = "${device.address}  RSSI: ${device.rssi} dBm",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onRescan) { Text("Rescan") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
