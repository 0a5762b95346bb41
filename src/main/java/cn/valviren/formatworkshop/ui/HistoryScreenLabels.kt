/*
 * Holds one label lambda for the history screen. It reuses the home_select_files string resource
 * rather than a history-specific string.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

object HistoryScreenLabels {
    internal val selectFiles: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_select_files)
        )
    }
}
