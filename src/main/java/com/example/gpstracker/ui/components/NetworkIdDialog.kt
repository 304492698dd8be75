/*
 * Shows a dialog for entering a decimal network identifier that must fit in an unsigned 32-bit
 * range. The caller supplies the current value and two callbacks. Every keystroke is checked as it
 * is typed. A valid number is passed to onSaveNetworkId, and then the dialog asks to be dismissed.
 */
package com.example.gpstracker.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpstracker.data.ble.BleGattCustomSpec

@Composable
fun NetworkIdDialog(
    currentNetworkId: Long?,
    onSaveNetworkId: (Long) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Keyed on currentNetworkId, so a new value from the caller resets the field. A null value
    // falls back to the default number shown in the hint below.
    var textValue by remember(currentNetworkId) {
        mutableStateOf((currentNetworkId ?: BleGattCustomSpec.DEFAULT_NETWORK_ID).toString())
    }
    // Starts false and changes only on typing, so the prefilled text is treated as valid without
    // being checked.
    var isError by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = {
            Text("Set Shared Network ID", style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Configure 32-bit Network Identifier (Persisted in receiver LittleFS).",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Examples of the check: "-1" parses but is below zero, so it is an error.
                // "4294967296" is one above 0xFFFFFFFF (4294967295), so it is an error. An empty
                // string, or a number too long for a Long, gives null from toLongOrNull and is
                // also an error.
                OutlinedTextField(
                    value = textValue,
                    onValueChange = { input ->
                        textValue = input
                        // Valid range is that of an unsigned 32-bit integer
                        isError = input.toLongOrNull() == null || input.toLong() < 0 || input.toLong() > 0xFFFFFFFFL
                    },
                    label = { Text("Network Identifier (Decimal)") },
                    modifier = Modifier.fillMaxWidth(),
                    isError = isError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    supportingText = {
                        if (isError) {
                            Text("Must be a valid 32-bit unsigned integer")
                        } else {
                            Text("Default: 734859828 (0x2BD03954)")
                        }
                    }
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val value = textValue.toLongOrNull()
                    if (value != null && value in 0..0xFFFFFFFFL) {
                        // The text is parsed and range-checked again here instead of relying on
                        // isError. Saving happens before dismissal, so the caller gets the value
                        // while the dialog is still open.
                        onSaveNetworkId(value)
                        onDismissRequest()
                    }
                },
                enabled = !isError && textValue.isNotBlank()
            ) {
                Text("Save Network ID")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                // Cancel and the outside-dismiss request both call onDismissRequest only, so no
                // value is saved.
                Text("Cancel")
            }
        }
    )
}
