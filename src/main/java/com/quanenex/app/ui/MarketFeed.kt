package com.quanenex.app.ui

import org.json.JSONObject

/** The market-feed JSON plus how many seconds old it is. */
class MarketFeed(val json: JSONObject?, val ageSec: Long)
