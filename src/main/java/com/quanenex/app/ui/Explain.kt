/*
 * Reads a per-language JSON asset and caches it in memory, so lookups reread the file only when
 * the default locale switches between Polish and any other language.
 */
package com.quanenex.app.ui

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * Loads the educational copy from assets/explain_<lang>.json.
 * Language follows the default locale.
 */
object Explain {
    private var cache: JSONObject? = null
    private var cachedLang: String? = null

    fun isPl() = Locale.getDefault().language == "pl"

    private fun load(ctx: Context): JSONObject {
        val lang = if (isPl()) "pl" else "en"
        // Reload when nothing is cached yet or the language changed since the last load.
        if (cache == null || cachedLang != lang) {
            cache = try {
                ctx.assets.open("explain_$lang.json").bufferedReader().use { JSONObject(it.readText()) }
            } catch (e: Exception) {
                // A missing or unparsable asset caches an empty object, so sheet returns null and
                // cta returns empty text.
                JSONObject()
            }
            cachedLang = lang
        }
        return cache ?: JSONObject()
    }

    fun sheet(context: Context, key: String): JSONObject? = load(context).optJSONObject(key)
    fun cta(context: Context): String = load(context).optJSONObject("_meta")?.optString("cta") ?: ""
}
