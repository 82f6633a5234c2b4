/*
 * Renders the app's home-screen widgets from the JSON snapshot read from
 * QuaneNexService.latestData, choosing a small, medium or full layout from each widget's reported
 * minimum size. Other code calls updateAll, which broadcasts ACTION_UPDATE back to this provider;
 * onReceive catches it, re-queries the widget ids and runs onUpdate, which builds and pushes one
 * RemoteViews per widget. Resizes go through onAppWidgetOptionsChanged into the same buildViews.
 * buildViews fills the fields every layout shares, adds sections for larger layouts, hides
 * sections switched off in the "quanenex" preferences, then attaches a tap that opens
 * MainActivity.
 */
package com.quanenex.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.quanenex.app.R
import com.quanenex.app.service.QuaneNexService
import com.quanenex.app.ui.MainActivity
import kotlin.math.roundToInt
import org.json.JSONObject

class QuaneNexWidgetProvider : AppWidgetProvider() {

    companion object {
        const val ACTION_UPDATE = "com.quanenex.app.WIDGET_UPDATE"
        const val EXTRA_DATA = "widget_data"

        /**
         * Refreshes by sending a broadcast instead of updating directly, so the work runs in this
         * provider's onReceive; the intent names this class explicitly, so the broadcast is
         * delivered only to it.
         */
        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, QuaneNexWidgetProvider::class.java))
            val intent = Intent(context, QuaneNexWidgetProvider::class.java).apply {
                action = ACTION_UPDATE
                // The ids are attached for the receiver, but onReceive ignores this extra and
                // queries the current ids again.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }
    }

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Read once per pass so every widget in the batch shows the same snapshot; a null snapshot
        // makes buildViews return the loading layout.
        val data = QuaneNexService.latestData.get()
        for (id in ids) {
            val views = buildViews(context, mgr, id, data)
            mgr.updateAppWidget(id, views)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and the other
        // overrides; the custom action is handled afterwards here.
        super.onReceive(context, intent)
        if (intent.action == ACTION_UPDATE) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, QuaneNexWidgetProvider::class.java))
            onUpdate(context, mgr, ids)
        }
    }

    private fun buildViews(context: Context, mgr: AppWidgetManager, widgetId: Int, data: JSONObject?): RemoteViews {
        if (data == null) {
            // Returned before the click intent is attached further down, so the loading view has
            // no tap action.
            return RemoteViews(context.packageName, R.layout.widget_loading)
        }

        val options = mgr.getAppWidgetOptions(widgetId)
        // Missing size options fall back to 250 by 120, which selects the medium layout.
        val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
        val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120)

        // Width gates everything: 300×300 gives full, 300×180 gives medium, and 200×400 gives
        // small because the width is under 250.
        val layoutId = when {
            minW >= 250 && minH >= 250 -> R.layout.widget_full
            minW >= 250 -> R.layout.widget_medium
            else -> R.layout.widget_small
        }

        val v = RemoteViews(context.packageName, layoutId)

        // ── Parse data ──
        val price = data.optDouble("price", 0.0)
        val change24h = data.optDouble("change_24h", 0.0)
        val forecast = data.optString("forecast", "—")
        val forecastConf = data.optInt("forecast_conf", 0)

        // Price & 24H change
        val priceStr = if (price > 0) "$${price.roundToInt()}" else "—"
        val priceSign = if (change24h >= 0) "+" else ""
        // The "+" is added only for non-negative values because the formatter writes the minus
        // itself: -1.234 gives "-1.23%" and 0.0 gives "+0.00%". The decimal separator follows the
        // device's default locale.
        val changeStr = "$priceSign${"%.2f".format(change24h)}%"
        val changeColor = if (change24h >= 0) R.color.green else R.color.red
        val changeBg = if (change24h >= 0) R.drawable.pill_green else R.drawable.pill_red

        v.setTextViewText(R.id.priceText, priceStr)
        v.setTextViewText(R.id.changeText, changeStr)
        v.setTextColor(R.id.changeText, context.getColor(changeColor))
        v.setInt(R.id.changeText, "setBackgroundResource", changeBg)

        // Forecast pill
        val forecastColor = when (forecast.uppercase()) {
            "LONG" -> R.color.green
            "SHORT" -> R.color.red
            else -> R.color.text_dim
        }
        val forecastBg = when (forecast.uppercase()) {
            "LONG" -> R.drawable.pill_green
            "SHORT" -> R.drawable.pill_red
            else -> R.drawable.card_bg
        }

        // The small layout puts the confidence in its own view; the other layouts combine both,
        // e.g. "LONG 72%".
        if (layoutId == R.layout.widget_small) {
            v.setTextViewText(R.id.forecastText, forecast)
            v.setTextColor(R.id.forecastText, context.getColor(forecastColor))
            v.setInt(R.id.forecastText, "setBackgroundResource", forecastBg)
            v.setTextViewText(R.id.forecastConf, "$forecastConf%")
        } else {
            v.setTextViewText(R.id.forecastText, "$forecast $forecastConf%")
            v.setTextColor(R.id.forecastText, context.getColor(forecastColor))
            v.setInt(R.id.forecastText, "setBackgroundResource", forecastBg)
        }

        // ── Medium & Full: CVD, OFI, RSI ──
        if (layoutId != R.layout.widget_small) {
            val cvd = data.optDouble("cvd", 0.0)
            val ofi = data.optDouble("ofi", 0.0)
            val rsi1h = data.optInt("rsi_1h", 0)
            val rsi4h = data.optInt("rsi_4h", 0)

            val cvdSign = if (cvd >= 0) "+" else ""
            // Rounded to an integer with an explicit sign, e.g. -1234.6 shows "CVD -1235"; zero
            // counts as positive and is green.
            v.setTextViewText(R.id.cvdText, "CVD $cvdSign${cvd.roundToInt()}")
            v.setTextColor(R.id.cvdText, context.getColor(if (cvd >= 0) R.color.green else R.color.red))

            val ofiSign = if (ofi >= 0) "+" else ""
            v.setTextViewText(R.id.ofiText, "OFI $ofiSign${ofi.roundToInt()}")
            v.setTextColor(R.id.ofiText, context.getColor(if (ofi >= 0) R.color.green else R.color.red))

            v.setTextViewText(R.id.rsiText, "RSI $rsi1h/$rsi4h")

            // ── Hub row ──
            val hubStance = data.optString("hub_stance", "NEUTRAL")
            // The row is made visible only for a non-empty stance other than NEUTRAL; otherwise
            // its visibility is left as the layout defines it.
            if (hubStance != "NEUTRAL" && hubStance.isNotEmpty()) {
                val hubScore = data.optInt("hub_score", 0)
                val hubAgents = data.optString("hub_agents", "—")
                val hubAgreement = data.optString("hub_agreement", "—")
                // Any stance containing "LONG" is green and every other stance, including
                // unrecognised ones, is red; e.g. "STRONG_LONG" shows as "STRONG LONG" in green.
                val hubColor = if (hubStance.contains("LONG")) R.color.green else R.color.red

                v.setViewVisibility(R.id.hubRow, View.VISIBLE)
                v.setTextViewText(R.id.hubStance, hubStance.replace("_", " "))
                v.setTextColor(R.id.hubStance, context.getColor(hubColor))
                v.setTextViewText(R.id.hubScore, hubScore.toString())
                v.setTextColor(R.id.hubScore, context.getColor(hubColor))

                // The agents and agreement detail is written only on the full layout.
                if (layoutId == R.layout.widget_full) {
                    v.setTextViewText(R.id.hubDetail, "$hubAgents agents · $hubAgreement")
                }
            }

            // ── Cascade row ──
            val cascadeStatus = data.optString("cascade_status", "NORMAL")
            val cascadeProb = data.optInt("cascade_probability", 0)
            val cascadeRisk = data.optInt("cascade_risk", 0)
            val cascadeVolR = data.optDouble("cascade_vol_ratio", 0.0)
            val cascadeLiqBtc = data.optDouble("cascade_liq_btc", 0.0)
            val cascadeBasis = data.optDouble("cascade_basis_pct", 0.0)

            // Shown when either count is positive or the status is anything but NORMAL.
            if (cascadeProb > 0 || cascadeRisk > 0 || cascadeStatus != "NORMAL") {
                val cascadeSide = data.optString("cascade_side", "—")

                v.setViewVisibility(R.id.cascadeRow, View.VISIBLE)

                // Any status not listed, including NORMAL, gets the check mark.
                val statusEmoji = when (cascadeStatus) {
                    "CRITICAL" -> "🚨"
                    "HIGH" -> "⚠"
                    "ELEVATED" -> "⚡"
                    else -> "✅"
                }
                v.setTextViewText(R.id.cascadeProb, "$statusEmoji $cascadeStatus")
                // With a ratio of 2.36, 153.9 BTC and a basis of 0.0456 this reads "Vol: 2.4× |
                // Liq: 153 BTC" then "Basis: 0.046%"; toInt truncates toward zero rather than
                // rounding.
                v.setTextViewText(R.id.cascadeSide,
                    "Vol: ${"%.1f".format(cascadeVolR)}× | Liq: ${cascadeLiqBtc.toInt()} BTC\nBasis: ${"%.3f".format(cascadeBasis)}%")
            }
        }

        // ── Full: OI, VMC, Pre-Cascade, Liq Map ──
        if (layoutId == R.layout.widget_full) {
            // OI Regime
            val oiRegime = data.optString("oi_state", "—")
            val oiConviction = data.optString("oi_conviction", "N/A")
            val oi4hPct = data.optDouble("oi_4h_pct", 0.0)
            val oi4hDir = data.optString("oi_4h_dir", "FLAT")
            val px4hPct = data.optDouble("px_4h_pct", 0.0)
            val px4hDir = data.optString("px_4h_dir", "FLAT")

            // Checked by substring in order, so a regime containing both LONG and DOWN is green
            // because the first branch wins; anything matching neither is yellow.
            val oiColor = when {
                oiRegime.contains("LONG") || oiRegime.contains("UP") -> R.color.green
                oiRegime.contains("SHORT") || oiRegime.contains("DOWN") -> R.color.red
                else -> R.color.yellow
            }

            v.setTextViewText(R.id.oiRegime, oiRegime.replace("_", " "))
            v.setTextColor(R.id.oiRegime, context.getColor(oiColor))
            // Both percentages use the same sign rule as the 24H change.
            v.setTextViewText(R.id.oiPct, "OI 4H: ${if (oi4hPct >= 0) "+" else ""}${"%.2f".format(oi4hPct)}% | Px 4H: ${if (px4hPct >= 0) "+" else ""}${"%.2f".format(px4hPct)}%")

            // VMC
            val vmcState = data.optString("vmc_state", "—")
            // Unlike the OI regime, this is an exact match on the whole state string.
            val vmcColor = when (vmcState) {
                "ABOVE_POC" -> R.color.green
                "BELOW_POC" -> R.color.red
                else -> R.color.yellow
            }
            val vmcPocDist = data.optDouble("vmc_poc_dist", 0.0)
            val vmcMigration = data.optString("vmc_poc_migration", "—")

            v.setTextViewText(R.id.vmcState, vmcState.replace("_", " "))
            v.setTextColor(R.id.vmcState, context.getColor(vmcColor))
            v.setTextViewText(R.id.vmcDetail, "POC ${if (vmcPocDist >= 0) "+" else ""}${"%.2f".format(vmcPocDist)}% · $vmcMigration")

            // Pre-Cascade
            val preCascadeSide = data.optString("pre_cascade_side", "NONE")
            // Shown only for a non-empty side other than NONE; the signals text is cut to its
            // first 80 characters.
            if (preCascadeSide != "NONE" && preCascadeSide.isNotEmpty()) {
                val preCascadeSignals = data.optString("pre_cascade_signals", "")
                v.setViewVisibility(R.id.preCascadeRow, View.VISIBLE)
                v.setTextViewText(R.id.preCascadeSide, preCascadeSide)
                v.setTextViewText(R.id.preCascadeSignals, preCascadeSignals.take(80))
            }

            // Liq Map
            val longPrice = data.optDouble("long_liq_price", 0.0)
            val longNot = data.optDouble("long_liq_notional", 0.0)
            val shortPrice = data.optDouble("short_liq_price", 0.0)
            val shortNot = data.optDouble("short_liq_notional", 0.0)

            // Non-positive prices show a dash; positive ones are rounded to whole dollars.
            v.setTextViewText(R.id.longLiqPrice, if (longPrice > 0) "$${longPrice.roundToInt()}" else "—")
            // The notional is printed unscaled with no decimals and an "M" suffix, e.g. 12.6 shows
            // "13M".
            v.setTextViewText(R.id.longLiqNotional, if (longNot > 0) "${"%.0f".format(longNot)}M" else "—")
            v.setTextViewText(R.id.shortLiqPrice, if (shortPrice > 0) "$${shortPrice.roundToInt()}" else "—")
            v.setTextViewText(R.id.shortLiqNotional, if (shortNot > 0) "${"%.0f".format(shortNot)}M" else "—")
        }

        // ── Sections switched off in Settings are hidden, whatever their data says ──
        val prefs = context.getSharedPreferences("quanenex", Context.MODE_PRIVATE)
        // Only ever sets GONE, never VISIBLE; it must run after the data-driven visibility changes
        // above so a switched-off row stays hidden even when its data made it visible.
        fun hideUnless(key: String, vararg ids: Int) {
            if (!prefs.getBoolean(key, true)) ids.forEach { v.setViewVisibility(it, View.GONE) }
        }
        // Each group of ids is touched only for the layout sizes that fill those sections above.
        if (layoutId != R.layout.widget_small) {
            hideUnless("show_rsi", R.id.rsiText)
            hideUnless("show_hub", R.id.hubRow)
            hideUnless("show_cascade", R.id.cascadeRow)
        }
        if (layoutId == R.layout.widget_full) {
            hideUnless("show_oi", R.id.oiRegime, R.id.oiPct)
            hideUnless("show_vmc", R.id.vmcState, R.id.vmcDetail)
            hideUnless("show_precascade", R.id.preCascadeRow)
            hideUnless("show_liqs", R.id.longLiqPrice, R.id.longLiqNotional, R.id.shortLiqPrice, R.id.shortLiqNotional)
        }

        // ── Click → open app ──
        val openApp = Intent(context, MainActivity::class.java)
        // Using the widget id as the request code gives each widget its own PendingIntent;
        // FLAG_IMMUTABLE states the mutability explicitly, which newer Android versions require.
        val pending = PendingIntent.getActivity(context, widgetId, openApp, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The tap is bound to the view with the id android.R.id.background.
        v.setOnClickPendingIntent(android.R.id.background, pending)

        return v
    }

    override fun onAppWidgetOptionsChanged(context: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle) {
        // Rebuild when resized
        val data = QuaneNexService.latestData.get()
        val views = buildViews(context, mgr, id, data)
        mgr.updateAppWidget(id, views)
    }
}
