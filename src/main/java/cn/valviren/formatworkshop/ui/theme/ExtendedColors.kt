package cn.valviren.formatworkshop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bundles success, warning and VIP gold roles that a standard Material color scheme lacks; as a
 * data class, instances compare by value.
 */
data class ExtendedColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val vipGold: Color
)
