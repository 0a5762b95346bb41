/*
 * Button labels for task actions, each a RowScope content slot that reads its text from string
 * resources only when composed. Keeping them as fields lets every caller pass the same lambda
 * instance instead of building a new one for each button.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

internal object TaskComponentsLabels {
    /**
     * The only label here that delegates to TaskCancelLabel rather than showing a plain string.
     */
    internal val cancel: @Composable RowScope.() -> Unit = { TaskCancelLabel() }

    internal val retry: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_retry)) }

    internal val deleteUnfinished: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_delete)) }

    /**
     * Shows the same delete label as deleteUnfinished, but is a separate instance.
     */
    internal val deleteFinished: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_delete)) }

    /**
     * Reuses the home screen's upgrade entry string, so both places show the same text.
     */
    internal val upgrade: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_upgrade_entry)) }

    internal val export: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_export)) }

    internal val share: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_share)) }

    internal val open: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_open)) }
}
