/*
 * Keeps a live BTC market feed running as a foreground service, using two sources: a REST endpoint
 * polled every 3 s and an open WebSocket. Both base URLs come from the "quanenex" shared
 * preferences. Each accepted JSON payload is stored in latestData, checked by checkAlerts and
 * summarized in the ongoing notification, and REST payloads also refresh the widget. checkAlerts
 * posts a high-priority alert for a squeeze side or for a cascade probability at or above a user
 * threshold. Channels are created in onCreate before onStartCommand posts the foreground
 * notification, and onDestroy closes the socket and cancels every coroutine.
 */
package com.quanenex.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.quanenex.app.R
import com.quanenex.app.ui.MainActivity
import com.quanenex.app.widget.QuaneNexWidgetProvider

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class QuaneNexService : Service() {

    companion object {
        const val CHANNEL_ID = "quanenex_monitor"
        const val ALERT_CHANNEL_ID = "quanenex_alerts"
        const val NOTIFICATION_ID = 1
        const val ALERT_NOTIF_ID = 100
        const val ACTION_STOP = "com.quanenex.app.STOP"

        /**
         * Written by both the polling coroutine and the socket listener thread, so the last writer
         * wins. It stays null until the first accepted payload.
         */
        val latestData = AtomicReference<JSONObject?>(null)

        fun start(context: Context) {
            // Any Exception from startForegroundService falls back to a plain startService call.
            try { context.startForegroundService(Intent(context, QuaneNexService::class.java)) }
            catch (e: Exception) { context.startService(Intent(context, QuaneNexService::class.java)) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, QuaneNexService::class.java))
        }
    }

    /**
     * SupervisorJob keeps a failing child, such as one reconnect attempt, from cancelling the
     * polling loop. IO suits the blocking REST calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var ws: WebSocket? = null
    private var pollJob: Job? = null
    /**
     * A read timeout of 0 keeps an idle socket from being dropped for silence, while the 30 s
     * pings keep the link checked.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS).build()
    /**
     * Short connect and read timeouts bound how long one poll can block before the next cycle.
     */
    private val restClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()

    /**
     * Starting at 0 means the first alert is never held back by the cooldown.
     */
    private var lastAlertTime = 0L
    /**
     * Holds the last squeeze side that was alerted, with "NONE" meaning none is being tracked.
     */
    private var lastPreCascadeSide = "NONE"
    private val ALERT_COOLDOWN_MS = 60_000L  // 1 min between alerts

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent ends the service without posting the foreground notification, and
        // START_NOT_STICKY keeps it from being recreated.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("⚡ QuaneNex").setContentText("BTC · Connecting...")
            .setSmallIcon(R.drawable.ic_notification).setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Posted before any network work starts, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(NOTIFICATION_ID, notif)
        startRestPolling()
        connectWs()
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the safe call on intent?.action handles.
        return START_STICKY
    }

    private fun startRestPolling() {
        // Repeated start commands cancel the old loop first, so polling loops never stack.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // Errors are swallowed so the loop keeps going. Each cycle therefore lasts the
                // fetch time plus 3 s.
                try { fetchRestState() } catch (_: Exception) {}
                delay(3000)
            }
        }
    }

    private fun fetchRestState() {
        // The URL is read on every poll, so a changed preference takes effect on the next cycle.
        val apiUrl = getSharedPreferences("quanenex", Context.MODE_PRIVATE)
            .getString("api_url", "http://203.0.113.10:8080") ?: "http://203.0.113.10:8080"
        try {
            val req = Request.Builder().url("$apiUrl/api/ws-state").build()
            val resp = restClient.newCall(req).execute()
            val body = resp.body?.string()
            if (body != null && resp.isSuccessful) {
                val json = JSONObject(body)
                // A payload with price 0 and hermes_ok false is ignored entirely, and latestData
                // keeps the previous value.
                if (json.optDouble("price", 0.0) > 0 || json.optBoolean("hermes_ok", false)) {
                    latestData.set(json)
                    updateWidget()
                    checkAlerts(json)
                    // Update notification
                    val price = json.optDouble("price", 0.0)
                    val forecast = json.optString("forecast", "?")
                    val conf = json.optInt("forecast_conf", 0)
                    updateNotification(
                        if (price > 0) "BTC $${price.toInt()}" else "BTC ...",
                        "$forecast $conf%"
                    )
                }
            }
            resp.close()
        } catch (_: Exception) {}
    }

    /**
     * Synchronized because it is called from both the polling coroutine and the OkHttp listener
     * thread, and it mutates lastAlertTime and lastPreCascadeSide.
     */
    @Synchronized
    private fun checkAlerts(json: JSONObject) {
        val now = System.currentTimeMillis()
        // The cooldown is shared by both alert kinds. After an alert at t=0, a payload at 59_999
        // ms returns here and one at 60_000 ms proceeds. Returning early also skips the "NONE"
        // reset at the end.
        if (now - lastAlertTime < ALERT_COOLDOWN_MS) return

        val prefs = getSharedPreferences("quanenex", Context.MODE_PRIVATE)
        val alertsEnabled = prefs.getBoolean("alerts_enabled", true)
        if (!alertsEnabled) return

        // A missing or non-numeric threshold falls back to 50.
        val threshold = prefs.getString("cascade_threshold", "50")?.toIntOrNull() ?: 50

        // Check pre-cascade squeeze signals
        val preCascadeSide = json.optString("pre_cascade_side", "NONE")
        // A squeeze alert fires only while the squeeze switch is on and when the side differs
        // from the last one alerted. A repeated SHORT stays silent until a "NONE" resets
        // tracking. Returning here skips the cascade check for this payload.
        if (prefs.getBoolean("alerts_squeeze", true) &&
            preCascadeSide != "NONE" && preCascadeSide.isNotEmpty() && preCascadeSide != lastPreCascadeSide) {
            val signals = json.optString("pre_cascade_signals", "")
            val price = json.optDouble("price", 0.0)
            // Any side other than SHORT is reported as a LONG SQUEEZE.
            val type = if (preCascadeSide == "SHORT") "SHORT SQUEEZE" else "LONG SQUEEZE"
            sendAlert("QuaneNex · $type WARNING", "BTC $$price · ${signals.take(100)}")
            lastAlertTime = now
            lastPreCascadeSide = preCascadeSide
            return
        }

        // Check cascade probability threshold
        val cascadeProb = json.optInt("cascade_probability", 0)
        // With threshold 50, a probability of 50 fires and 49 does not. This alert leaves
        // lastPreCascadeSide untouched.
        if (cascadeProb >= threshold) {
            val price = json.optDouble("price", 0.0)
            val dist = json.optDouble("cascade_distance_pct", 0.0)
            val mom = json.optString("cascade_momentum", "NONE")
            sendAlert("QuaneNex · CASCADE RISK $cascadeProb%",
                "BTC $$price · ${String.format("%.2f", dist)}% to liqs · $mom")
            lastAlertTime = now
            return
        }

        // Reset squeeze tracking if no signal
        if (preCascadeSide == "NONE") lastPreCascadeSide = "NONE"
    }

    private fun sendAlert(title: String, text: String) {
        val notif = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID makes each new alert replace the previous one instead of stacking.
        nm.notify(ALERT_NOTIF_ID, notif)
    }

    fun connectWs() {
        val prefs = getSharedPreferences("quanenex", Context.MODE_PRIVATE)
        val wsUrl = prefs.getString("ws_url", "ws://203.0.113.10:8765")
            ?: "ws://203.0.113.10:8765"
        val request = Request.Builder().url(wsUrl).build()
        // A socket still open from an earlier start is closed, so that one socket feeds the service.
        ws?.close(1000, "Reconnecting")
        ws = wsClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                updateNotification("BTC · Live", "WS Connected")
                // The widget refresh runs in the service scope, not on the OkHttp listener thread.
                scope.launch { updateWidget() }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    latestData.set(json)
                    // Unlike the REST path, every parseable message replaces latestData without
                    // the price/hermes_ok check, and the widget is not refreshed here.
                    checkAlerts(json)
                    val price = json.optDouble("price", 0.0)
                    val forecast = json.optString("forecast", "?")
                    val conf = json.optInt("forecast_conf", 0)
                    updateNotification(
                        if (price > 0) "BTC $${price.toInt()}" else "BTC ...",
                        "WS $forecast $conf%"
                    )
                } catch (_: Exception) {}
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // After a failure, the socket is rebuilt after 15 s, unless a later connectWs has
                // replaced it by then. connectWs replaces ws with the new socket.
                scope.launch { delay(15000); if (webSocket == ws) connectWs() }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Closing the old socket in connectWs ends here as well. After onDestroy the scope
                // is cancelled, so this delayed reconnect never runs.
                scope.launch { delay(15000); if (webSocket == ws) connectWs() }
            }
        })
    }

    fun updateWidget() { QuaneNexWidgetProvider.updateAll(this) }

    /**
     * Reusing NOTIFICATION_ID replaces the content of the foreground notification rather than
     * adding a second one.
     */
    private fun updateNotification(title: String, text: String) {
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(R.drawable.ic_notification).setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notif)
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Low importance keeps the ongoing status quiet, while alerts use the high-importance
        // channel with vibration and lights.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "QuaneNex Monitor",
            NotificationManager.IMPORTANCE_LOW).apply { description = "Live BTC price monitoring" })
        nm.createNotificationChannel(NotificationChannel(ALERT_CHANNEL_ID, "QuaneNex Alerts",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Squeeze warnings and cascade alerts"
            enableVibration(true); enableLights(true)
        })
    }

    override fun onDestroy() {
        ws?.close(1000, "Service stopped")
        // Cancelling the scope also stops any pending 15 s reconnect delays.
        pollJob?.cancel(); scope.cancel()
        super.onDestroy()
    }
}
