/*
 * Renders the widget-section settings as a header followed by eight labelled switches. The eight
 * flags are MutableState objects owned by the caller, so a change made here reaches anything else
 * that reads them. Each switch callback first sets its shared flag and then stores the same
 * Boolean under that switch's own preference key, so the screen and the stored value agree after a
 * restart.
 */
package com.quanenex.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content listing the widget section toggles; each change is persisted to prefs.
class SettingsWidgetsContent(
    private val prefs: SharedPreferences,
    private val showHub: MutableState<Boolean>,
    private val showOi: MutableState<Boolean>,
    private val showVmc: MutableState<Boolean>,
    private val showCascade: MutableState<Boolean>,
    private val showPreCascade: MutableState<Boolean>,
    private val showScenario: MutableState<Boolean>,
    private val showLiqs: MutableState<Boolean>,
    private val showRsi: MutableState<Boolean>,
) {
    /**
     * Reading each flag's value here lets Compose redraw these rows whenever the flag changes,
     * including changes made outside this class.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "WIDGET SECTIONS", color = dim, fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            ToggleRow("Council (HUB)", showHub.value) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the click handler never waits on storage.
                showHub.value = it; prefs.edit().putBoolean("show_hub", it).apply()
            }
            ToggleRow("OI Triangulation", showOi.value) {
                showOi.value = it; prefs.edit().putBoolean("show_oi", it).apply()
            }
            ToggleRow("VMC Context", showVmc.value) {
                showVmc.value = it; prefs.edit().putBoolean("show_vmc", it).apply()
            }
            ToggleRow("Cascade Predictor", showCascade.value) {
                showCascade.value = it; prefs.edit().putBoolean("show_cascade", it).apply()
            }
            ToggleRow("Pre-Cascade Alert", showPreCascade.value) {
                // This key is spelled "show_precascade" with no underscore between the two words,
                // so any code that reads this flag back must use exactly that spelling.
                showPreCascade.value = it; prefs.edit().putBoolean("show_precascade", it).apply()
            }
            ToggleRow("Scenario", showScenario.value) {
                showScenario.value = it; prefs.edit().putBoolean("show_scenario", it).apply()
            }
            ToggleRow("Liquidations", showLiqs.value) {
                showLiqs.value = it; prefs.edit().putBoolean("show_liqs", it).apply()
            }
            ToggleRow("RSI", showRsi.value) {
                showRsi.value = it; prefs.edit().putBoolean("show_rsi", it).apply()
            }
        }
    }
}
