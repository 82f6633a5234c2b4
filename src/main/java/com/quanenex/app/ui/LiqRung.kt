package com.quanenex.app.ui

/** A liquidation level: side, price, USD size and distance in percent. */
data class LiqRung(val side: String, val price: Double, val usd: Double, val distPct: Double)
