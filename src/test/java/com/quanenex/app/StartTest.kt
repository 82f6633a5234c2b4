/*
 * Checks app start-up: it saves endpoints to SharedPreferences, calls onCreate again, then expects
 * both URLs loaded and the monitor service requested.
 */
package com.quanenex.app

import android.content.ComponentName
import android.content.Context
import com.quanenex.app.service.QuaneNexService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsSavedEndpointsAndStartsTheMonitor() {
        val app = RuntimeEnvironment.getApplication() as QuaneNexApp
        app.getSharedPreferences("quanenex", Context.MODE_PRIVATE).edit()
            .putString("api_url", "http://127.0.0.1:9").putString("ws_url", "ws://127.0.0.1:9").commit()
        // Clears the start recorded by Robolectric's own onCreate, so nextStartedService below
        // comes from the explicit call.
        shadowOf(app).clearStartedServices()

        app.onCreate()

        assertEquals("http://127.0.0.1:9", QuaneNexApp.getInstance().apiBaseUrl)
        assertEquals("ws://127.0.0.1:9", app.wsUrl)
        assertEquals(ComponentName(app, QuaneNexService::class.java), shadowOf(app).nextStartedService.component)
    }
}
