/*
 * Runs the app end to end under Robolectric. It saves the endpoints, builds the monitor service
 * from the start intent the app queued, opens the main activity and creates one home-screen
 * widget. For the chosen number of seconds it pumps the main looper and prints each notification
 * whenever its title or text changes. At the end it prints the Dashboard's semantics text and the
 * widget's visible TextViews, then tears the service and activity down.
 */
package com.quanenex.app

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quanenex.app.service.QuaneNexService
import com.quanenex.app.ui.MainActivity
import com.quanenex.app.widget.QuaneNexWidgetProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the whole app with Robolectric as its Android, against the backend that -Dapi_url and
 * -Dws_url name (by default the stand-in in stubs/), for -Dseconds (default 15), and prints what a
 * person would see. Left out of `mvn test`; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StartApp {
    @Test
    fun run() {
        // QuaneNexApp has started as the manifest names it; its endpoints are set as Settings saves them.
        val app = QuaneNexApp.getInstance()
        // Missing -D properties fall back to loopback ports 8080 and 8765.
        app.savePrefs(System.getProperty("api_url", "http://127.0.0.1:8080"), System.getProperty("ws_url", "ws://127.0.0.1:8765"))
        println("backend: ${app.apiBaseUrl} and ${app.wsUrl}")

        // Robolectric only records start requests, so the test builds the service itself from the
        // intent the app asked to start.
        val asked = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(QuaneNexService::class.java, asked).create().startCommand(0, 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val widgets = AppWidgetManager.getInstance(app)
        // Creates one widget from the loading layout. The options bundle then gives it a minimum
        // width of 300 and height of 260.
        val widget = shadowOf(widgets).createWidgets(QuaneNexWidgetProvider::class.java, R.layout.widget_loading, 1)[0]
        widgets.updateAppWidgetOptions(widget, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 260)
        })

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = mutableMapOf<Int, String>()
        val start = System.currentTimeMillis()
        // -Dseconds must be a whole number, or toLong throws before the loop starts.
        val end = start + 1000L * System.getProperty("seconds", "15").toLong()
        while (System.currentTimeMillis() < end) {
            for ((id, name) in listOf(QuaneNexService.NOTIFICATION_ID to "notification", QuaneNexService.ALERT_NOTIF_ID to "ALERT")) {
                val n = notifications.getNotification(id) ?: continue
                val line = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
                // put returns the previous line, so a notification is printed only when it first
                // appears or its text changes.
                if (shown.put(id, line) != line) println("[${(System.currentTimeMillis() - start) / 1000}s] $name: $line")
            }
            // Advances the main looper by 100 ms of Robolectric time, then sleeps 100 ms of real
            // time so the service's network threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }

        // The activity is still on Dashboard, so these are the Dashboard's texts.
        println("\n── screen (Dashboard) ──\n" + activity.get().window.decorView.composeRoot().texts())
        println("\n── widget ──\n" + visibleTexts(shadowOf(widgets).getViewFor(widget)).joinToString("\n"))
        service.destroy()
        // Destroying the activity and then settling lets Compose's posted callbacks run before the
        // test ends.
        activity.pause().stop().destroy()
        settle()
    }

    /**
     * An invisible view hides its whole subtree; only visible TextViews contribute text.
     */
    private fun visibleTexts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
