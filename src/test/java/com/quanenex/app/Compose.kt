/*
 * Test helpers that find the Compose root under an Android view and read or drive it through its
 * merged semantics tree. After each action they pump the Robolectric main looper so recomposition
 * finishes before the next check.
 */
package com.quanenex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Reads and drives a Compose screen through its semantics, as the platform's test rule would. */

fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/**
 * Throws if no Compose root exists under this view.
 */
fun View.composeRoot(): ViewRootForTest = findRoot(this)!!

/**
 * Depth-first search that returns the first root found.
 */
private fun findRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

/**
 * Merging folds a button's inner Text into the clickable node, which lets click find buttons by
 * their label.
 */
fun ViewRootForTest.nodes(): List<SemanticsNode> = semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

/**
 * Collects text, editable text and content description, skipping any that are absent.
 */
private fun SemanticsNode.words(): List<String> = listOfNotNull(
    config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
    config.getOrNull(SemanticsProperties.EditableText)?.text,
    config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))

fun ViewRootForTest.texts(): String = nodes().flatMap { it.words() }.joinToString("\n")

/** Clicks the clickable node whose text or description holds [label]. */
fun ViewRootForTest.click(label: String) {
    // Takes the first matching node in tree order, using a substring match. It throws if nothing
    // matches.
    nodes().first { n -> n.config.contains(SemanticsActions.OnClick) && n.words().any { label in it } }
        .config[SemanticsActions.OnClick].action!!.invoke()
    // Runs 30 frames of 16 ms on the main looper, about half a second, so the click's
    // recomposition lands.
    settle()
}

/**
 * Tests pick switches by their index in tree order.
 */
fun ViewRootForTest.switches() = nodes().filter { it.config.contains(SemanticsProperties.ToggleableState) }

fun SemanticsNode.toggle() { config[SemanticsActions.OnClick].action!!.invoke(); settle() }

fun ViewRootForTest.type(field: String, text: String) {
    // SetText replaces the field's whole text. The field is matched by its label text.
    nodes().first { n -> n.config.contains(SemanticsActions.SetText) && n.words().any { field in it } }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
}
