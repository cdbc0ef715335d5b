/*
 * Entry activity: it turns on edge-to-edge drawing and makes sure the Prefs file exists before
 * setting the HyperOSUnlockRoot Compose content.
 */
package io.github.q307334735.hydockunlock.ui

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import io.github.q307334735.hydockunlock.util.Prefs

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Prefs.ensureFile(this)
        setContent { HyperOSUnlockRoot() }
    }
}
