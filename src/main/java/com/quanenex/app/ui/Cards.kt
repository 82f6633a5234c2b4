/*
 * Builds the Compose cards that show one backend JSON snapshot. Each public card passes a title
 * and an explanation key to VoltCard, which draws the header and its info button. The card then
 * lays out its own lines from the JSONObject using opt* reads, so a missing field falls back to a
 * default instead of throwing. Stat draws the label/value rows that most cards use, and signed and
 * tone turn numbers and state strings into text and colour. The colours and cardModifier are
 * shared top-level values from VoltRoot.kt, and the info key reaches the caller through onInfo.
 */
package com.quanenex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/*
 * The cards over the backend's JSON. Each reads its own fields as the widget does and hands its
 * explanation key to onInfo when its info button is tapped.
 */

private fun signed(v: Double, fmt: String = "%.2f") = (if (v >= 0) "+" else "") + fmt.format(v)

/** LONG or UP reads green, SHORT or DOWN red, anything else dim. */
private fun tone(s: String) = when {
    // These are substring matches checked in order. A string holding both LONG and DOWN is green,
    // and values such as "STRONG_LONG" or "LONG_BUILD" also read green.
    s.contains("LONG") || s.contains("UP") -> green
    s.contains("SHORT") || s.contains("DOWN") -> red
    else -> dim
}

/**
 * Shared frame for every card. It draws the dim title and an info button in one row, a small gap,
 * then the card's own content.
 */
@Composable
private fun VoltCard(title: String, key: String, onInfo: (String) -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The 16 dp padding comes after cardModifier's background, so it is inner spacing inside the
    // rounded card, not an outer margin.
    Column(cardModifier.padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all width the 28 dp button does not use, which pins the
            // button to the right edge.
            Text(title, modifier = Modifier.weight(1f), color = dim, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // The button reports the card's key, not its title, so the explanation lookup never
            // depends on the visible heading text.
            IconButton(onClick = { onInfo(key) }, modifier = Modifier.size(28.dp)) {
                // The description "Explain <title>" is the label ScreensTest clicks to open a
                // card's explanation.
                Icon(Icons.Outlined.Info, contentDescription = "Explain $title", tint = dim)
            }
        }
        Spacer(Modifier.height(6.dp))
        // content runs in ColumnScope, so a card can centre a child with Modifier.align, as
        // CascadeRadarCard does with its dial.
        content()
    }
}

/**
 * One label/value line. The label takes the remaining width and the bold value sits at the right,
 * coloured by the caller or txt by default.
 */
@Composable
private fun Stat(label: String, value: String, color: Color = txt) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = dim, fontSize = 12.sp)
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The headline card. It shows the price, the 24-hour change and the forecast with its confidence.
 */
@Composable
fun PriceCard(json: JSONObject, onInfo: (String) -> Unit) = VoltCard("BTC PRICE", "price", onInfo) {
    val price = json.optDouble("price", 0.0)
    val change = json.optDouble("change_24h", 0.0)
    val forecast = json.optString("forecast", "—")
    // A missing, zero or negative price shows "—" rather than "$0".
    Text(if (price > 0) fmtPrice(price) else "—", color = txt, fontSize = 32.sp, fontWeight = FontWeight.Black)
    // signed adds "+" to zero and positive values, and negatives keep their own minus sign. So
    // -1.84 gives "-1.84% 24h" in red, and a missing change gives "+0.00% 24h" in green.
    Text("${signed(change)}% 24h", color = if (change >= 0) green else red, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    // The forecast is uppercased only for tone, so "long" still reads green while the text keeps
    // the backend's case.
    Text("Forecast $forecast · ${json.optInt("forecast_conf", 0)}%", color = tone(forecast.uppercase()),
        fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun MarketReadCard(json: JSONObject, onInfo: (String) -> Unit) = VoltCard("MARKET READ", "market_read", onInfo) {
    val stance = json.optString("hub_stance", "NEUTRAL")
    // Underscores become spaces for display only; tone still sees the raw stance. For example,
    // "STRONG_LONG" with score 7 shows "STRONG LONG · 7" in green.
    Stat("Council", "${stance.replace("_", " ")} · ${json.optInt("hub_score", 0)}", tone(stance))
    // optString renders numbers as text, so hub_agents and hub_agreement may arrive as numbers or
    // strings.
    Stat("Agents", "${json.optString("hub_agents", "—")} · ${json.optString("hub_agreement", "—")}")
    val oi = json.optString("oi_state", "—")
    Stat("OI regime", "${oi.replace("_", " ")} · ${json.optString("oi_conviction", "N/A")}", tone(oi))
    // Example: oi_4h_pct 2.15 with direction "UP" reads "+2.15% UP". A missing direction reads
    // "FLAT".
    Stat("OI 4H", "${signed(json.optDouble("oi_4h_pct", 0.0))}% ${json.optString("oi_4h_dir", "FLAT")}")
    Stat("Px 4H", "${signed(json.optDouble("px_4h_pct", 0.0))}% ${json.optString("px_4h_dir", "FLAT")}")
    val vmc = json.optString("vmc_state", "—")
    // Exact comparison, unlike tone. Only ABOVE_POC is green and only BELOW_POC is red; any other
    // state, including the "—" default, is yellow.
    Stat("VMC", vmc.replace("_", " "), if (vmc == "ABOVE_POC") green else if (vmc == "BELOW_POC") red else yellow)
    Stat("POC", "${signed(json.optDouble("vmc_poc_dist", 0.0))}% · ${json.optString("vmc_poc_migration", "—")}")
    val cvd = json.optDouble("cvd", 0.0)
    val ofi = json.optDouble("ofi", 0.0)
    // "%.0f" rounds to a whole number, so 1520.4 shows "+1520". A value of exactly zero counts as
    // green.
    Stat("CVD", signed(cvd, "%.0f"), if (cvd >= 0) green else red)
    Stat("OFI", signed(ofi, "%.0f"), if (ofi >= 0) green else red)
    Stat("RSI 1h / 4h", "${json.optInt("rsi_1h", 0)} / ${json.optInt("rsi_4h", 0)}")
}

@Composable
fun CascadeRadarCard(json: JSONObject, onInfo: (String) -> Unit) = VoltCard("CASCADE RADAR", "cascade_radar", onInfo) {
    // A missing side is passed to the dial as an empty string.
    CascadeDial(json.optInt("cascade_probability", 0), json.optString("cascade_side", ""),
        Modifier.align(Alignment.CenterHorizontally))
    Stat("Status", json.optString("cascade_status", "NORMAL"))
    // "%%" prints a literal percent sign, so 1.26 shows "1.26%".
    Stat("Distance to liqs", "%.2f%%".format(json.optDouble("cascade_distance_pct", 0.0)))
    Stat("Momentum", json.optString("cascade_momentum", "NONE"))
    // One decimal and a times sign: 2.4 shows "2.4×".
    Stat("Volume", "%.1f×".format(json.optDouble("cascade_vol_ratio", 0.0)))
    Stat("Liquidations", "%.1f BTC".format(json.optDouble("cascade_liq_btc", 0.0)))
    Stat("Basis", "%.3f%%".format(json.optDouble("cascade_basis_pct", 0.0)))
}

@Composable
fun LiqLadderCard(json: JSONObject, onInfo: (String) -> Unit) = VoltCard("LIQUIDATION LADDER", "liq_ladder", onInfo) {
    // Example: price 100,000 with vmc_poc_dist 2.0 gives a POC of 100,000 / 1.02 ≈ 98,039. A price
    // of 0 or less gives a POC of 0.
    val price = json.optDouble("price", 0.0)
    // vmc_poc_dist is the price's distance above the POC in percent.
    val poc = if (price > 0) price / (1 + json.optDouble("vmc_poc_dist", 0.0) / 100) else 0.0
    // Notional comes in millions of USD; distance is in percent from the price.
    val rungs = listOf("LONG", "SHORT").mapNotNull { side ->
        val at = json.optDouble("${side.lowercase()}_liq_price", 0.0)
        // A side whose liquidation price is missing or not positive is dropped, so the ladder gets
        // zero, one or two rungs, LONG before SHORT. For example, at 66,100 against price 67,250
        // the distance is (66,100 − 67,250) / 67,250 × 100 ≈ −1.71%.
        if (at <= 0) null
        else LiqRung(side, at, json.optDouble("${side.lowercase()}_liq_notional", 0.0) * 1e6,
            if (price > 0) (at - price) / price * 100 else 0.0)
    }
    // LiqLadder receives the price, the derived POC and the surviving rungs.
    LiqLadder(price, poc, rungs)
}

@Composable
fun PreCascadeCard(json: JSONObject, onInfo: (String) -> Unit) = VoltCard("PRE-CASCADE", "pre_cascade", onInfo) {
    val side = json.optString("pre_cascade_side", "NONE")
    // Both "NONE" and an empty side show the quiet line.
    if (side == "NONE" || side.isEmpty()) {
        Text("No squeeze building", color = dim, fontSize = 13.sp)
    } else {
        // Only "SHORT" is labelled SHORT. Every other non-empty side, not just "LONG", is labelled
        // LONG.
        Text("${if (side == "SHORT") "SHORT" else "LONG"} SQUEEZE WARNING", color = yellow, fontSize = 15.sp,
            fontWeight = FontWeight.Bold)
        // A missing signal list shows as an empty line.
        Text(json.optString("pre_cascade_signals", ""), color = txt, fontSize = 12.sp)
    }
}
