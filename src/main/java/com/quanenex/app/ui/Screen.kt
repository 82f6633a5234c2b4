/*
 * Defines the closed set of top-level destinations, each pairing a route string with a label and a
 * filled Material icon; being sealed, a when-expression over Screen can cover every case without
 * an else branch.
 */
package com.quanenex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    data object Dashboard : Screen("dashboard", "Dashboard", Icons.Filled.Dashboard)
    data object Market : Screen("market", "Market", Icons.Filled.ShowChart)
    data object Alerts : Screen("alerts", "Alerts", Icons.Filled.Notifications)
    data object Settings : Screen("settings", "Settings", Icons.Filled.Settings)
}
