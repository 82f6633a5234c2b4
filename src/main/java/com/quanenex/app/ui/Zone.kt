/*
 * Pairs a zone name with a Compose color, visible only within this module.
 */
package com.quanenex.app.ui

import androidx.compose.ui.graphics.Color

internal data class Zone(val name: String, val color: Color)
