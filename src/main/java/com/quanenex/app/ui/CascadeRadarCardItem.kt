/*
 * Renders CascadeRadarCard from a held JSON object, handing it a callback that stores a chosen key
 * in the shared explainKey state.
 */
package com.quanenex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class CascadeRadarCardItem(private val json: JSONObject, private val explainKey: MutableState<String>) {
    /**
     * remember keeps the same callback across recompositions.
     */
    @Composable operator fun invoke(item: LazyItemScope) = CascadeRadarCard(json, remember { { key: String -> explainKey.value = key } })
}
