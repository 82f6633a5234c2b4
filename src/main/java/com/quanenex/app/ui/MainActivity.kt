/*
 * Single activity that hands its whole user interface to the VoltRoot composable.
 */
package com.quanenex.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { VoltRoot() }
    }
}
