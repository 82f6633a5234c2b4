/*
 * Draws a notification-settings panel with three on/off switches and a text field for a
 * cascade-probability threshold. Each control reads its value from a MutableState supplied by the
 * caller. On every change it writes the new value to that state first and then to
 * SharedPreferences under a fixed key. The panel never reads SharedPreferences itself, so the
 * values it first shows are whatever the caller put into the states.
 */
package com.quanenex.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The states belong to the caller, so other screens holding the same MutableState objects see each
 * change at once. The prefs copy is what outlives the process.
 */
internal class AlertsCardContent(
    private val prefs: SharedPreferences,
    private val alertsEnabled: MutableState<Boolean>,
    private val squeezeAlerts: MutableState<Boolean>,
    private val priceAlerts: MutableState<Boolean>,
    private val cascadeThreshold: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
                  Column(modifier = Modifier.padding(16.dp)) {
                    Text("NOTIFICATION SETTINGS", color = dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))

                    // Master switch
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                      Text("Enable Alerts", color = txt, fontSize = 15.sp)
                      Switch(
                        checked = alertsEnabled.value,
                        onCheckedChange = { alertsEnabled.value = it; prefs.edit().putBoolean("alerts_enabled", it).apply() },
                        colors = SwitchDefaults.colors(checkedThumbColor = blue, checkedTrackColor = blue.copy(alpha = 0.3f))
                      )
                    }

                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = divider)

                    // Squeeze alerts
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                      Column {
                        Text("Squeeze Warnings", color = txt, fontSize = 15.sp)
                        Text("Pre-cascade & squeeze alerts", color = dim, fontSize = 11.sp)
                      }
                      Switch(
                        checked = squeezeAlerts.value,
                        onCheckedChange = { squeezeAlerts.value = it; prefs.edit().putBoolean("alerts_squeeze", it).apply() },
                        colors = SwitchDefaults.colors(checkedThumbColor = blue, checkedTrackColor = blue.copy(alpha = 0.3f))
                      )
                    }

                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = divider)

                    // Price move alerts
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                      Column {
                        Text("Price Move Alerts", color = txt, fontSize = 15.sp)
                        Text("Large price movements", color = dim, fontSize = 11.sp)
                      }
                      Switch(
                        checked = priceAlerts.value,
                        onCheckedChange = { priceAlerts.value = it; prefs.edit().putBoolean("alerts_price", it).apply() },
                        colors = SwitchDefaults.colors(checkedThumbColor = blue, checkedTrackColor = blue.copy(alpha = 0.3f))
                      )
                    }

                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = divider)

                    // Cascade probability threshold
                    Column {
                      Text("Cascade Probability Threshold", color = txt, fontSize = 15.sp)
                      Text("Alert when cascade probability exceeds this value", color = dim, fontSize = 11.sp)
                      Spacer(Modifier.height(8.dp))
                      OutlinedTextField(
                        value = cascadeThreshold.value,
                        onValueChange = { cascadeThreshold.value = it; prefs.edit().putString("cascade_threshold", it).apply() },
                        label = { Text("Threshold (%)") },
                        trailingIcon = { Text("%", color = dim) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                          cursorColor = blue,
                          focusedBorderColor = blue,
                          unfocusedBorderColor = bgCardLt,
                          focusedLabelColor = blue
                        )
                      )
                    }
                  }
    }
}
