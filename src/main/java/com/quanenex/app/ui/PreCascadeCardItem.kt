/*
 * Draws PreCascadeCard from a held JSON object, passing a callback that overwrites the shared
 * explainKey state with each key.
 */
package com.quanenex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class PreCascadeCardItem(private val json: JSONObject, private val explainKey: MutableState<String>) {
    /**
     * Wrapping the lambda in remember keeps its identity stable across recompositions.
     */
    @Composable operator fun invoke(item: LazyItemScope) = PreCascadeCard(json, remember { { key: String -> explainKey.value = key } })
}
