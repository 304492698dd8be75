/*
 * Hosts the app's Compose UI: on creation it turns on edge-to-edge drawing, then sets
 * PhoneGpsTracker as the root content.
 */
package com.example.gpstracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PhoneGpsTracker()
        }
    }
}
