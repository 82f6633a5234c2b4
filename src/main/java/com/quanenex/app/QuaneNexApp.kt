package com.quanenex.app

import android.app.Application
import android.content.Context

import com.quanenex.app.service.QuaneNexService

class QuaneNexApp : Application() {

    companion object {
        @Volatile
        private lateinit var instance: QuaneNexApp

        fun getInstance(): QuaneNexApp = instance
    }

    // Default endpoints; replaced by any values stored in preferences
    var apiBaseUrl: String = "http://203.0.113.10:8080"
    var wsUrl: String = "ws://203.0.113.10:8765"

    override fun onCreate() {
        super.onCreate()
        instance = this
        loadPrefs()
        QuaneNexService.start(this)
    }

    fun loadPrefs() {
        val prefs = getSharedPreferences("quanenex", Context.MODE_PRIVATE)
        apiBaseUrl = prefs.getString("api_url", apiBaseUrl) ?: apiBaseUrl
        wsUrl = prefs.getString("ws_url", wsUrl) ?: wsUrl
    }

    fun savePrefs(apiUrl: String, ws: String) {
        apiBaseUrl = apiUrl
        wsUrl = ws
        getSharedPreferences("quanenex", Context.MODE_PRIVATE).edit()
            .putString("api_url", apiUrl)
            .putString("ws_url", ws)
            .apply()
    }
}
