/*
 * Shows at the bottom of the screen what the receiver last reported of the plane (position,
 * altitude, speed and course), the distance and altitude difference to the user, and the handheld's
 * battery voltage. A value that is not known yet is left out.
 */
package com.example.gpstracker.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpstracker.data.model.PlaneTelemetryState

@Composable
fun TelemetryOverlay(
    uiState: PlaneTelemetryState,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier.fillMaxWidth().padding(8.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            val plane = uiState.remoteGpsData
            if (plane == null) {
                Text("Plane: no telemetry yet", style = MaterialTheme.typography.titleSmall)
            } else {
                Text(
                    text = String.format("Plane: %.6f, %.6f", plane.latitude, plane.longitude),
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = String.format("Alt: %.1f m | Speed: %.1f km/h | Course: %.0f°", plane.altitude, plane.speed, plane.course),
                    fontSize = 12.sp
                )
            }
            uiState.distanceToPlaneMeters?.let {
                Text(String.format("Distance: %.1f m", it), fontSize = 12.sp)
            }
            uiState.altitudeDifferenceMeters?.let {
                Text(String.format("Altitude difference: %+.1f m", it), fontSize = 12.sp)
            }
            uiState.localData?.let {
                Text(String.format("Handheld battery: %.2f V", it.batteryVoltage), fontSize = 12.sp)
            }
        }
    }
}
