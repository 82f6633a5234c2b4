/*
 * Renders PriceCard for a held JSON object and gives it a callback that stores any key in
 * explainKey.
 */
package com.quanenex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class PriceCardItem(private val json: JSONObject, private val explainKey: MutableState<String>) {
    /**
     * The remembered callback is created once and reused on later recompositions.
     */
    @Composable operator fun invoke(item: LazyItemScope) = PriceCard(json, remember { { key: String -> explainKey.value = key } })
}
