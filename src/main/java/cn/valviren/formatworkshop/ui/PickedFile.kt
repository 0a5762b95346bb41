/*
 * Holds one file the user has picked, keyed by uri, with its category.
 */
package cn.valviren.formatworkshop.ui

import android.net.Uri

import cn.valviren.formatworkshop.convert.MediaCategory

internal data class PickedFile(
    val uri: Uri,
    val name: String,
    val category: MediaCategory,
)
