/*
 * Hosts the app's single Compose tree, along with the palette, formatters and shared modifier that
 * the cards use. VoltRoot polls QuaneNexService.latestData once a second, wraps the current
 * payload and its age in a MarketFeed, and appends each new positive price to a list for the
 * sparkline. The bottom bar chooses which of four screens reads them. Dashboard and Market hand
 * explainKey to their cards, and a non-empty key opens ExplainSheet until it is cleared. Alerts
 * and Settings read SharedPreferences "quanenex" each time they are entered, and saving endpoints
 * in Settings restarts the monitor service.
 */
package com.quanenex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanenex.app.QuaneNexApp
import com.quanenex.app.service.QuaneNexService
import kotlinx.coroutines.delay
import org.json.JSONObject

// The app's colours, the same dark palette Petarda.kt draws with.
val bg = Color(0xFF0B1120)
val bgCard = Color(0xFF131C2E)
val bgCardLt = Color(0xFF1A2540)
val divider = Color(0xFF22304D)
val txt = Color(0xFFE8EDF5)
val dim = Color(0xFF6B7FA3)
val blue = Color(0xFF3B82F6)
val green = Color(0xFF00D4AA)
val red = Color(0xFFFF4757)
val yellow = Color(0xFFF0B429)

/**
 * Modifiers apply in chain order, so the 12/6 dp padding sits outside the rounded background and
 * spaces cards apart. Callers that chain .padding(16.dp) after it get inner spacing.
 */
internal val cardModifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
    .background(bgCard, RoundedCornerShape(14.dp))

/**
 * Groups thousands and rounds to whole dollars, for example 66,100.0 gives "$66,100". Grouping and
 * rounding follow the default locale's format.
 */
fun fmtPrice(v: Double): String = "$" + "%,.0f".format(v)

/**
 * Picks the largest unit the value reaches: 2.5e9 gives "$2.5B", 8.2e6 gives "$8.2M" and 4,200
 * gives "$4K". Anything under 1,000 prints whole dollars.
 */
fun fmtUsd(v: Double): String = when {
    v >= 1e9 -> "$%.1fB".format(v / 1e9)
    v >= 1e6 -> "$%.1fM".format(v / 1e6)
    v >= 1e3 -> "$%.0fK".format(v / 1e3)
    else -> "$%.0f".format(v)
}

/**
 * Stateless switch row. The caller owns the checked value and receives each new value through
 * onChange.
 */
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = txt, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = blue, checkedTrackColor = blue.copy(alpha = 0.3f)))
    }
}

/**
 * Sets the left-to-right order of the bottom navigation items.
 */
private val screens = listOf(Screen.Dashboard, Screen.Market, Screen.Alerts, Screen.Settings)

@Composable
fun VoltRoot() {
    val context = LocalContext.current
    // ScreensTest and ServiceTest read and write the same file name, so settings round-trip
    // through it.
    val prefs = remember { context.getSharedPreferences("quanenex", Context.MODE_PRIVATE) }
    // Held with remember, so the tab starts at Dashboard whenever this composition is created.
    var screen by remember { mutableStateOf<Screen>(Screen.Dashboard) }
    // An empty string means no sheet. A card's info tap sets a key, and both dismiss paths reset
    // it to "".
    val explainKey = remember { mutableStateOf("") }
    // Starts with no payload and age 0, which makes the data screens show Waiting.
    var feed by remember { mutableStateOf(MarketFeed(null, 0)) }
    // Receives one point per new payload whose price is positive; Market draws the sparkline from
    // it.
    val prices = remember { mutableStateListOf<Float>() }

    // The service swaps in a new JSONObject for each payload, so a new reference is new data.
    LaunchedEffect(Unit) {
        // last holds the reference seen on the previous tick, and since holds when it first
        // appeared.
        var last: JSONObject? = null
        var since = System.currentTimeMillis()
        // The loop ends only when VoltRoot leaves composition and the effect is cancelled at
        // delay.
        while (true) {
            val json = QuaneNexService.latestData.get()
            // Identity, not equality, decides newness. An equal but newly built payload still
            // resets the age and adds a price point.
            if (json !== last) {
                last = json
                since = System.currentTimeMillis()
                // A null payload, or a price that is missing or not positive, adds no point.
                json?.optDouble("price", 0.0)?.takeIf { it > 0 }?.let { prices.add(it.toFloat()) }
            }
            // Reassigned every tick even without new data, so ageSec keeps climbing. For example,
            // three ticks after a payload it reads 3.
            feed = MarketFeed(json, (System.currentTimeMillis() - since) / 1000)
            delay(1000)
        }
    }

    // A dark Material scheme built from the palette, so Material widgets such as buttons and
    // switches pick up the app colours.
    MaterialTheme(colorScheme = darkColorScheme(primary = blue, onPrimary = txt, background = bg, surface = bgCard)) {
        Scaffold(containerColor = bg, bottomBar = {
            NavigationBar(containerColor = bgCard) {
                // Each item selects its screen; the currently shown one is marked selected.
                screens.forEach { s ->
                    NavigationBarItem(selected = screen == s, onClick = { screen = s },
                        icon = { Icon(s.icon, contentDescription = null) }, label = { Text(s.label) })
                }
            }
        }) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Only the chosen branch stays composed. Leaving Alerts or Settings drops their
                // remembered state, and returning re-reads the preferences.
                when (screen) {
                    Screen.Dashboard -> DashboardScreen(feed, explainKey)
                    Screen.Market -> MarketScreen(feed, prices, explainKey)
                    Screen.Alerts -> AlertsScreen(prefs)
                    Screen.Settings -> SettingsScreen(prefs)
                }
            }
        }
        // Drawn outside the Scaffold, so the sheet overlays whichever tab is showing.
        if (explainKey.value.isNotEmpty()) ExplainSheet(explainKey)
    }
}

/**
 * Placeholder shown by the data screens while no payload has arrived.
 */
@Composable
private fun Waiting() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Waiting for data…", color = dim, fontSize = 14.sp)
    }
}

@Composable
private fun DashboardScreen(feed: MarketFeed, explainKey: MutableState<String>) {
    // With no payload, the screen returns the Waiting composable and draws no cards.
    val json = feed.json ?: return Waiting()
    LazyColumn(Modifier.fillMaxSize()) {
        // Each item invokes a value built from the payload and explainKey with the item's scope;
        // the three cards appear in this order.
        item { PriceCardItem(json, explainKey)(this) }
        item { CascadeRadarCardItem(json, explainKey)(this) }
        item { PreCascadeCardItem(json, explainKey)(this) }
    }
}

@Composable
private fun MarketScreen(feed: MarketFeed, prices: List<Float>, explainKey: MutableState<String>) {
    // Like Dashboard, it waits until a payload exists.
    val json = feed.json ?: return Waiting()
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(cardModifier.padding(16.dp)) {
                Text("Updated ${feed.ageSec}s ago", color = dim, fontSize = 11.sp)
                // The list is copied so the sparkline gets a fixed snapshot. The trend counts as
                // up with fewer than two points or when the last point is not below the first:
                // [67,000, 66,800] draws down.
                Sparkline(prices.toList(), up = prices.size < 2 || prices.last() >= prices.first())
            }
        }
        item { MarketReadCardItem(json, explainKey)(this) }
        item { LiqLadderCardItem(json, explainKey)(this) }
    }
}

@Composable
private fun AlertsScreen(prefs: SharedPreferences) {
    // The preferences are read once on entering the tab, with every switch defaulting to on and
    // the threshold to "50".
    val content = remember {
        AlertsCardContent(prefs,
            mutableStateOf(prefs.getBoolean("alerts_enabled", true)),
            mutableStateOf(prefs.getBoolean("alerts_squeeze", true)),
            mutableStateOf(prefs.getBoolean("alerts_price", true)),
            mutableStateOf(prefs.getString("cascade_threshold", "50") ?: "50"))
    }
    // Scrolls vertically so the card stays reachable on short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(cardModifier) { with(content) { Content() } }
    }
}

@Composable
private fun SettingsScreen(prefs: SharedPreferences) {
    val context = LocalContext.current
    val app = QuaneNexApp.getInstance()
    // Edits stay local to these fields until Save. The app's current values fill them on entry.
    var apiUrl by remember { mutableStateOf(app.apiBaseUrl) }
    var wsUrl by remember { mutableStateOf(app.wsUrl) }
    val widgets = remember {
        // Every widget flag defaults to true when its key has never been written.
        fun flag(key: String) = mutableStateOf(prefs.getBoolean(key, true))
        SettingsWidgetsContent(prefs, flag("show_hub"), flag("show_oi"), flag("show_vmc"), flag("show_cascade"),
            flag("show_precascade"), flag("show_scenario"), flag("show_liqs"), flag("show_rsi"))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(cardModifier.padding(16.dp)) {
            Text("BACKEND", color = dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(apiUrl, { apiUrl = it }, label = { Text("API URL") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            OutlinedTextField(wsUrl, { wsUrl = it }, label = { Text("WebSocket URL") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // Save writes both URLs first, so the restarted service reads the new endpoints.
            Button(onClick = {
                app.savePrefs(apiUrl, wsUrl)
                // The monitor reads both endpoints as it connects, so it is restarted to use them.
                QuaneNexService.stop(context)
                QuaneNexService.start(context)
            }) { Text("Save") }
        }
        Column(cardModifier.padding(16.dp)) {
            Text("MONITOR", color = dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Row {
                // Start and Stop only request the service; the fields above are not saved.
                Button(onClick = { QuaneNexService.start(context) }) { Text("Start") }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { QuaneNexService.stop(context) }) { Text("Stop", color = txt) }
            }
        }
        // The widget switches are drawn inside their own card column.
        Column(cardModifier) { widgets(this) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExplainSheet(explainKey: MutableState<String>) {
    val context = LocalContext.current
    // The explanation is looked up by key. A null result falls back to the raw key as title and an
    // empty body.
    val sheet = Explain.sheet(context, explainKey.value)
    // Swiping the sheet away and pressing its button both clear the key, which removes the sheet
    // on the next recomposition.
    ModalBottomSheet(onDismissRequest = { explainKey.value = "" }, containerColor = bgCard) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            // When a sheet exists, optString returns "" for a missing title; it does not fall back
            // to the key.
            Text(sheet?.optString("title") ?: explainKey.value, color = txt, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(sheet?.optString("body") ?: "", color = dim, fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { explainKey.value = "" }) {
                // The button's label comes from Explain.cta, which ScreensTest sees change with
                // the device language.
                Text(Explain.cta(context))
            }
        }
    }
}
