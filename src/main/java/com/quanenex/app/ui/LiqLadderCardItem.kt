/*
 * Renders LiqLadderCard from a held JSON object and passes a callback that writes any key it
 * receives into explainKey.
 */
package com.quanenex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class LiqLadderCardItem(private val json: JSONObject, private val explainKey: MutableState<String>) {
    /**
     * The remembered lambda survives recomposition, so the callback stays stable.
     */
    @Composable operator fun invoke(item: LazyItemScope) = LiqLadderCard(json, remember { { key: String -> explainKey.value = key } })
}
