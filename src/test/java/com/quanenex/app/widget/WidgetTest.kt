/*
 * Robolectric tests that render QuaneNexWidgetProvider into one fake widget and check the
 * resulting views. Each test puts a JSON snapshot into the shared QuaneNexService.latestData. It
 * then triggers a redraw, either through a resize broadcast or through updateAll. After idling the
 * main looper, it reads the view the shadow manager last received. Section switches are tested by
 * writing booleans to the "quanenex" preferences before refreshing.
 */
package com.quanenex.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quanenex.app.R
import com.quanenex.app.service.QuaneNexService
import com.quanenex.app.ui.MainActivity
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(app)
    /**
     * The widget starts on widget_loading, and the first of the one created ids is the only
     * instance every helper addresses.
     */
    private val id = shadowOf(mgr).createWidgets(QuaneNexWidgetProvider::class.java, R.layout.widget_loading, 1)[0]
    /**
     * A getter re-reads the stub file on each access, so the put calls in one test never alter the
     * snapshot another call sees.
     */
    private val snapshot get() = JSONObject(File("stubs/state.json").readText())

    /**
     * latestData outlives the test instance, so clearing it keeps one test's snapshot from
     * reaching the null-data check of the next.
     */
    @After
    fun tearDown() = QuaneNexService.latestData.set(null)

    /** Resizes the widget as the launcher does: new options, then the provider's broadcast. */
    private fun resize(w: Int, h: Int): View {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h)
        }
        // The options are stored before the broadcast so that the provider reads the new size
        // whether it uses the extra or the manager.
        mgr.updateAppWidgetOptions(id, options)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setClass(app, QuaneNexWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        // The broadcast is only delivered once the looper runs, so skipping this returns the
        // previous view.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(mgr).getViewFor(id)
    }

    /**
     * Redraws at whatever size was last stored, without sending an options change.
     */
    private fun refresh(): View {
        QuaneNexWidgetProvider.updateAll(app)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(mgr).getViewFor(id)
    }

    /**
     * The !! makes a missing view fail loudly; absence is asserted separately with findViewById
     * and assertNull.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.color(id: Int) = findViewById<TextView>(id)!!.currentTextColor
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun fullWidgetShowsEveryFieldAndOpensTheApp() {
        // With no snapshot set, the rendered layout has no price field.
        assertNull(refresh().findViewById(R.id.priceText))

        // The stub is extended with pre-cascade fields so that the pre-cascade row has data to
        // show.
        QuaneNexService.latestData.set(snapshot.put("pre_cascade_side", "SHORT").put("pre_cascade_signals", "funding flipped negative; OI up 2% while price flat"))
        // 300×260 selects the layout that carries every row.
        val v = resize(300, 260)
        assertEquals("$67251", v.text(R.id.priceText))
        assertEquals("-1.84%", v.text(R.id.changeText))
        assertEquals(app.getColor(R.color.red), v.color(R.id.changeText))
        assertEquals("LONG 72%", v.text(R.id.forecastText))
        assertEquals(app.getColor(R.color.green), v.color(R.id.forecastText))
        assertEquals("CVD +1520", v.text(R.id.cvdText))
        assertEquals("OFI -310", v.text(R.id.ofiText))
        assertEquals(app.getColor(R.color.red), v.color(R.id.ofiText))
        assertEquals("RSI 58/61", v.text(R.id.rsiText))
        assertEquals(true, v.shown(R.id.hubRow))
        assertEquals("STRONG LONG", v.text(R.id.hubStance))
        assertEquals("7", v.text(R.id.hubScore))
        assertEquals("5/6 agents · 83%", v.text(R.id.hubDetail))
        assertEquals(true, v.shown(R.id.cascadeRow))
        assertEquals("⚡ ELEVATED", v.text(R.id.cascadeProb))
        assertEquals("Vol: 2.4× | Liq: 12 BTC\nBasis: 0.042%", v.text(R.id.cascadeSide))
        assertEquals("LONG BUILD", v.text(R.id.oiRegime))
        assertEquals(app.getColor(R.color.green), v.color(R.id.oiRegime))
        assertEquals("OI 4H: +2.15% | Px 4H: -0.48%", v.text(R.id.oiPct))
        assertEquals("ABOVE POC", v.text(R.id.vmcState))
        assertEquals("POC +0.50% · RISING", v.text(R.id.vmcDetail))
        assertEquals(true, v.shown(R.id.preCascadeRow))
        assertEquals("SHORT", v.text(R.id.preCascadeSide))
        assertEquals("funding flipped negative; OI up 2% while price flat", v.text(R.id.preCascadeSignals))
        // The four liquidation cells are joined into one string so a single assertion covers them
        // all.
        assertEquals("$66100 13M $68400 8M", listOf(R.id.longLiqPrice, R.id.longLiqNotional, R.id.shortLiqPrice,
            R.id.shortLiqNotional).joinToString(" ") { v.text(it) })

        // Clicking the root background must fire the widget's launch intent.
        v.findViewById<View>(android.R.id.background)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun sizePicksTheLayout() {
        QuaneNexService.latestData.set(snapshot)
        // At 300×180 the forecast keeps its combined text, but the OI rows are absent.
        val medium = resize(300, 180)
        assertEquals("LONG 72%", medium.text(R.id.forecastText))
        assertNull(medium.findViewById(R.id.oiRegime))
        // Narrowing to 200 selects the small layout even though the height grows; there the side
        // and confidence are split and CVD is absent.
        val small = resize(200, 300)
        assertEquals("LONG", small.text(R.id.forecastText))
        assertEquals("72%", small.text(R.id.forecastConf))
        assertNull(small.findViewById(R.id.cvdText))
    }

    @Test
    fun rowsFollowTheirDataAndTheSectionSwitches() {
        // Each value is set so that its row's hide condition holds: neutral stance, normal cascade
        // status with zero probability and risk, and no pre-cascade side.
        QuaneNexService.latestData.set(snapshot.put("hub_stance", "NEUTRAL").put("cascade_status", "NORMAL")
            .put("cascade_probability", 0).put("cascade_risk", 0).put("pre_cascade_side", "NONE"))
        var v = resize(300, 260)
        assertEquals(listOf(false, false, false), listOf(R.id.hubRow, R.id.cascadeRow, R.id.preCascadeRow).map { v.shown(it) })

        QuaneNexService.latestData.set(snapshot)
        val prefs = app.getSharedPreferences("quanenex", Context.MODE_PRIVATE).edit()
        listOf("show_hub", "show_oi", "show_vmc", "show_cascade", "show_precascade", "show_liqs", "show_rsi")
            .forEach { prefs.putBoolean(it, false) }
        // commit writes synchronously, so the refresh below reads the switched-off values.
        prefs.commit()
        v = refresh()
        val sections = listOf(R.id.hubRow, R.id.oiRegime, R.id.oiPct, R.id.vmcState, R.id.vmcDetail, R.id.cascadeRow,
            R.id.preCascadeRow, R.id.longLiqPrice, R.id.longLiqNotional, R.id.shortLiqPrice, R.id.shortLiqNotional, R.id.rsiText)
        // Every switchable section is hidden while the price stays visible.
        assertEquals(sections.map { false }, sections.map { v.shown(it) })
        assertEquals(true, v.shown(R.id.priceText))
    }
}
