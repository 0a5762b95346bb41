/*
 * Supplies the labels for the update prompt's buttons. Each lambda renders one string resource as
 * Text when invoked in a RowScope.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

object AppRootLabels {
    /**
     * Because it is held as an object field, every caller receives this same lambda instance.
     */
    internal val skip: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update_btn_skip)
        )
    }

    internal val later: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.update_btn_later)
        )
    }
}
