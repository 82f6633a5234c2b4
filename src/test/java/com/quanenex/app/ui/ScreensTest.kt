/*
 * Opens MainActivity under Robolectric and checks each screen through the semantics helpers.
 * Payloads are placed straight into QuaneNexService.latestData, and the Alerts and Settings tests
 * read SharedPreferences afterwards. Every activity opened is tracked so teardown can destroy it,
 * settle the main looper, clear latestData and restore the US locale; this keeps one test's state
 * from reaching the next.
 */
package com.quanenex.app.ui

import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.semantics.SemanticsProperties
import com.quanenex.app.QuaneNexApp
import com.quanenex.app.click
import com.quanenex.app.composeRoot
import com.quanenex.app.service.QuaneNexService
import com.quanenex.app.settle
import com.quanenex.app.switches
import com.quanenex.app.texts
import com.quanenex.app.toggle
import com.quanenex.app.type
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScreensTest {
    /**
     * Getters, so each use reads the current application and prefs and re-reads the snapshot file.
     */
    private val app get() = RuntimeEnvironment.getApplication() as QuaneNexApp
    private val prefs get() = app.getSharedPreferences("quanenex", Context.MODE_PRIVATE)
    private val snapshot get() = JSONObject(File("stubs/state.json").readText())

    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup runs create, start and resume. The root is then settled so the first frame is drawn
     * before any check.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
        .get().window.decorView.composeRoot().also { settle() }

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        // Compose's main dispatcher lives for the whole JVM: a callback it posted must run before
        // Robolectric drops the looper's queue, or no later test recomposes.
        settle()
        QuaneNexService.latestData.set(null)
        // One test switches the default locale to Polish, which would also change number
        // formatting in later tests.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun dashboardWaitsThenShowsTheSnapshot() {
        val root = open()
        assertTrue(root.texts().contains("Waiting for data…"))

        QuaneNexService.latestData.set(snapshot.put("pre_cascade_side", "SHORT").put("pre_cascade_signals", "funding flipped negative; OI up 2% while price flat"))
        // Waits longer than VoltRoot's one-second poll, then settles so the new payload is drawn.
        Thread.sleep(1200)
        settle()
        val shown = root.texts()
        for (s in listOf("$67,251", "-1.84% 24h", "Forecast LONG · 72%", "38", "BUILDING", "↑ SHORT", "1.26%",
                "RISING", "2.4×", "12.9 BTC", "0.042%", "SHORT SQUEEZE WARNING", "funding flipped negative"))
            assertTrue("$s in $shown", shown.contains(s))
    }

    @Test
    fun marketShowsTheFeedAgeReadingsAndLadder() {
        QuaneNexService.latestData.set(snapshot)
        val root = open()
        root.click("Market")
        val shown = root.texts()
        // The payload was set before the activity opened, so its age is still 0 s.
        for (s in listOf("Updated 0s ago", "STRONG LONG · 7", "5/6 · 83%", "LONG BUILD · HIGH", "+2.15% UP",
                "-0.48% DOWN", "ABOVE POC", "+0.50% · RISING", "+1520", "-310", "58 / 61",
                "$12.6M", "$66,100", "-1.7%", "$8.2M", "+1.7%", "POC $66,916"))
            assertTrue("$s in $shown", shown.contains(s))
    }

    @Test
    fun infoTapOpensTheExplanationInTheDeviceLanguage() {
        QuaneNexService.latestData.set(snapshot)
        // Matches the info button's "Explain <title>" description.
        open().click("Explain BTC PRICE")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView.composeRoot()
        assertTrue(sheet.texts().contains("BTC price and forecast"))
        // "Got it" is the English label from Explain.cta; pressing it clears the key and closes
        // the sheet.
        sheet.click("Got it")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        Locale.setDefault(Locale("pl", "PL"))
        // A new activity is opened so the sheet is built under the Polish locale.
        open().click("Explain CASCADE RADAR")
        val pl = ShadowDialog.getLatestDialog().window!!.decorView.composeRoot().texts()
        assertTrue(pl, pl.contains("Radar kaskady") && pl.contains("Rozumiem"))
    }

    @Test
    fun alertSettingsAreSavedAndShownAgain() {
        val root = open()
        root.click("Alerts")
        // The second switch is the one that writes alerts_squeeze.
        root.switches()[1].toggle()
        root.type("Threshold", "70")
        assertFalse(prefs.getBoolean("alerts_squeeze", true))
        assertEquals("70", prefs.getString("cascade_threshold", null))

        // A fresh activity re-reads the preferences, proving the values were stored, not just held
        // in memory.
        val again = open()
        again.click("Alerts")
        val states = again.switches().map { it.config[SemanticsProperties.ToggleableState] }
        // The other two switches were never touched and keep their default of on.
        assertEquals(listOf(ToggleableState.On, ToggleableState.Off, ToggleableState.On), states)
        assertTrue(again.texts().contains("70"))
    }

    @Test
    fun settingsSaveBothEndpointsAndRestartTheMonitor() {
        val root = open()
        root.click("Settings")
        root.type("API URL", "http://127.0.0.1:18080")
        root.type("WebSocket URL", "ws://127.0.0.1:18765")
        // Clears earlier starts, so the next start recorded comes from Save.
        shadowOf(app).clearStartedServices()
        root.click("Save")

        assertEquals("http://127.0.0.1:18080", prefs.getString("api_url", null))
        assertEquals("ws://127.0.0.1:18765", prefs.getString("ws_url", null))
        val monitor = ComponentName(app, QuaneNexService::class.java)
        assertEquals(monitor, shadowOf(app).nextStoppedService.component)
        assertEquals(monitor, shadowOf(app).nextStartedService.component)

        // On Settings, the first switch in tree order writes show_hub.
        root.switches()[0].toggle()
        assertFalse(prefs.getBoolean("show_hub", true))
    }
}
