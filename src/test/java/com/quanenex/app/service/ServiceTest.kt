/*
 * Tests the monitor service against a MockWebServer that answers REST polls on /api/ws-state and
 * can accept or refuse the socket upgrade. The test thread changes restBody and acceptSocket while
 * the server's threads answer, and it watches latestData, the notifications and the close codes
 * the server receives. The alert tests skip the network entirely: they call the private
 * checkAlerts by reflection with one payload at a time and reset the private cooldown field
 * between alerts.
 */
package com.quanenex.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("quanenex", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)
    /**
     * The file is re-read on each access, so put() on one copy never leaks into the next.
     */
    private val snapshot get() = JSONObject(File("stubs/state.json").readText())

    /** The backend on loopback: REST answers [restBody]; the socket, when [acceptSocket], opens. */
    private val server = MockWebServer()
    /**
     * Volatile because the dispatcher reads these on server threads while the test thread writes
     * them.
     */
    @Volatile private var restBody = """{"price": 0}"""
    @Volatile private var acceptSocket = true
    @Volatile private var socket: WebSocket? = null
    /**
     * Collects the close codes the server receives, so tests can wait on them with a timeout.
     */
    private val closes = LinkedBlockingQueue<Int>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Any path other than the REST one counts as a socket attempt. It is refused with 404
            // while acceptSocket is false.
            override fun dispatch(request: RecordedRequest) = when {
                request.path == "/api/ws-state" -> MockResponse().setBody(restBody)
                !acceptSocket -> MockResponse().setResponseCode(404)
                else -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answers the client's close with 1000 so the closing handshake completes.
                        closes.add(code); webSocket.close(1000, null)
                    }
                })
            }
        }
        server.start()
        // The REST base drops its trailing slash. Both URLs are written before any service is
        // built, so it reads them.
        prefs.edit().putString("api_url", server.url("/").toString().trimEnd('/'))
            .putString("ws_url", "ws://127.0.0.1:${server.port}/").commit()
    }

    @After
    fun tearDown() {
        // latestData outlives each test, so it is cleared to keep a payload from reaching the next
        // one.
        QuaneNexService.latestData.set(null)
        server.shutdown()
    }

    /**
     * Polls every 20 ms and idles the main looper each pass so posted notification updates run. It
     * fails once the time limit passes.
     */
    private fun until(what: String, seconds: Int = 8, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 1000L * seconds
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun text(id: Int): String? = notifications.getNotification(id)?.let {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    /**
     * Drives one service through REST polling, socket reconnect, a restart and a stop, checking
     * latestData and both notifications at each step.
     */
    @Test
    fun monitorPollsRestAndFollowsTheSocket() {
        // With the socket refused, the first data can only come from REST polls.
        acceptSocket = false
        val monitor = Robolectric.buildService(QuaneNexService::class.java).create().startCommand(0, 1)
        assertEquals("⚡ QuaneNex | BTC · Connecting...", text(QuaneNexService.NOTIFICATION_ID))

        // Price 0 without hermes_ok is not accepted.
        until("the first poll") { server.requestCount >= 2 }
        assertNull(QuaneNexService.latestData.get())

        restBody = snapshot.put("pre_cascade_side", "SHORT").toString()
        until("an accepted poll") { QuaneNexService.latestData.get() != null }
        // These values come from the snapshot file.
        until("the notification") { text(QuaneNexService.NOTIFICATION_ID) == "BTC $67250 | LONG 72%" }
        // A new SHORT pre-cascade side raises the squeeze warning.
        until("the alert") { text(QuaneNexService.ALERT_NOTIF_ID)?.startsWith("QuaneNex · SHORT SQUEEZE WARNING") == true }

        // The socket refused at the start is tried again after 15 s; a message replaces
        // latestData with no price check.
        acceptSocket = true
        // 25 s leaves room for the 15 s retry delay.
        until("the socket to reconnect", 25) { socket != null }
        socket!!.send("""{"price": 0, "forecast": "SHORT", "forecast_conf": 55}""")
        until("the socket message") { QuaneNexService.latestData.get()?.optString("forecast") == "SHORT" }
        until("the notification") { text(QuaneNexService.NOTIFICATION_ID) == "BTC ... | WS SHORT 55%" }

        // A second start command closes the open socket before it opens the next.
        val first = socket
        // Another start command on the same service.
        monitor.startCommand(0, 2)
        assertEquals(1000, closes.poll(5, TimeUnit.SECONDS))
        until("the next socket") { socket !== first }

        // Stop: the monitor is asked to stop, and as Android destroys it the socket closes.
        QuaneNexService.stop(app)
        // Robolectric only records the stop request, so the service is destroyed by hand below.
        assertEquals(QuaneNexService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        monitor.destroy()
        assertEquals(1000, closes.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun stopActionEndsTheServiceWithoutItsNotification() {
        val monitor = Robolectric.buildService(QuaneNexService::class.java,
            Intent(app, QuaneNexService::class.java).setAction(QuaneNexService.ACTION_STOP)).create().startCommand(0, 1)
        // With the stop action, the service stops itself before posting its notification or
        // contacting the server.
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf)
        assertNull(notifications.getNotification(QuaneNexService.NOTIFICATION_ID))
        assertEquals(0, server.requestCount)
    }

    /**
     * Built lazily, so the socket tests never create this extra instance.
     */
    private val service by lazy { Robolectric.buildService(QuaneNexService::class.java).create().get() }

    /** Runs one payload through the service's alert rules; returns the alert's title, if one was raised. */
    private fun alert(json: String): String? {
        // Clears earlier notifications, so a null result means this payload raised no alert.
        manager.cancelAll()
        QuaneNexService::class.java.getDeclaredMethod("checkAlerts", JSONObject::class.java)
            .apply { isAccessible = true }.invoke(service, JSONObject(json))
        return notifications.getNotification(QuaneNexService.ALERT_NOTIF_ID)
            ?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    }

    /**
     * Setting lastAlertTime to 0 ends the one-minute cooldown, so the next alert is judged only by
     * its rules.
     */
    private fun endCooldown() = QuaneNexService::class.java.getDeclaredField("lastAlertTime")
        .apply { isAccessible = true }.setLong(service, 0L)

    @Test
    fun squeezeWarningOncePerSideUntilNone() {
        assertEquals("QuaneNex · SHORT SQUEEZE WARNING", alert("""{"price": 1, "pre_cascade_side": "SHORT"}"""))
        endCooldown()
        // The same side again raises nothing, even with the cooldown over.
        assertNull(alert("""{"pre_cascade_side": "SHORT"}"""))
        assertNull(alert("""{"pre_cascade_side": "NONE"}"""))
        // After NONE, SHORT warns again. No endCooldown is needed because the calls that raised
        // nothing did not restart the cooldown.
        assertEquals("QuaneNex · SHORT SQUEEZE WARNING", alert("""{"pre_cascade_side": "SHORT"}"""))
        endCooldown()
        assertEquals("QuaneNex · LONG SQUEEZE WARNING", alert("""{"pre_cascade_side": "LONG"}"""))
    }

    @Test
    fun cascadeAlertAtTheThresholdWithItsCooldown() {
        prefs.edit().putString("cascade_threshold", "70").commit()
        assertNull(alert("""{"cascade_probability": 69}"""))
        // The threshold is inclusive: 69 stays silent and 70 alerts, with the probability in the
        // title.
        assertEquals("QuaneNex · CASCADE RISK 70%", alert("""{"cascade_probability": 70}"""))
        // One minute between alerts, whatever their kind.
        assertNull(alert("""{"cascade_probability": 90, "pre_cascade_side": "LONG"}"""))
        endCooldown()
        // Text that is not a number counts as 50.
        prefs.edit().putString("cascade_threshold", "abc").commit()
        assertEquals("QuaneNex · CASCADE RISK 50%", alert("""{"cascade_probability": 50}"""))
    }

    @Test
    fun switchesSilenceTheirAlerts() {
        prefs.edit().putBoolean("alerts_squeeze", false).commit()
        assertNull(alert("""{"pre_cascade_side": "SHORT"}"""))
        // With squeeze alerts off, a cascade at 80 still alerts at the default threshold of 50.
        assertEquals("QuaneNex · CASCADE RISK 80%", alert("""{"cascade_probability": 80, "pre_cascade_side": "SHORT"}"""))
        endCooldown()
        prefs.edit().putBoolean("alerts_enabled", false).commit()
        // The master switch silences even a 99% cascade.
        assertNull(alert("""{"cascade_probability": 99}"""))
    }
}
