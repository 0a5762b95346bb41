/*
 * Shows whichever update action label the platform update checker supplies.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.platform.Platform

@Composable
fun RowScope.SubScreensUpdateActionLabel() {
    // The resource id is read from Platform.updateChecker whenever this composes.
    Text(stringResource(Platform.updateChecker.actionLabelRes))
}
