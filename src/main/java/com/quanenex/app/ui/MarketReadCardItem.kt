/*
 * Shows MarketReadCard for a held JSON object, with a callback that sets explainKey.value to the
 * key it is given.
 */
package com.quanenex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class MarketReadCardItem(private val json: JSONObject, private val explainKey: MutableState<String>) {
    /**
     * remember builds the lambda once per composition position, not on every recomposition.
     */
    @Composable operator fun invoke(item: LazyItemScope) = MarketReadCard(json, remember { { key: String -> explainKey.value = key } })
}
