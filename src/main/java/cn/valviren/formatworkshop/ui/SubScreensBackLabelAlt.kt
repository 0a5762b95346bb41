/*
 * Renders the same common back string as Text for a second row-based call site.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

/**
 * "返回"按钮文字 —— 与 [SubScreensBackLabel] 同义，用于另一个调用点。
 */
@Composable
fun RowScope.SubScreensBackLabelAlt() {
    // The string is resolved for the current configuration.
    Text(stringResource(R.string.common_back))
}
