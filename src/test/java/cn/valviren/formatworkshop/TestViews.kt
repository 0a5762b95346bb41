/*
 * Gives tests two lookups: a depth-first search of a view tree, the view itself before its
 * children, and a count of Compose nodes with a text.
 */
package cn.valviren.formatworkshop

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** Every view of type [type] under this one. */
fun <T : View> View.findViewsOf(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findViewsOf(type) } } ?: emptyList())

/**
 * Returns zero, rather than failing, when no node matches.
 */
fun ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodesWithText(text).fetchSemanticsNodes().size
