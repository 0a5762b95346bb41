package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

/**
 * Each field holds one lambda instance reused by every caller; stringResource runs inside the
 * lambda, so the label follows the current configuration whenever it composes.
 */
internal object ComposableSingletonsTaskComponentsKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = ComposableSingletonsTaskComponents1

    internal var lambda_2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_retry)) }

    internal var lambda_3: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_delete)) }

    /**
     * Shows the same delete label as lambda_3, but is a separate instance.
     */
    internal var lambda_4: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_delete)) }

    internal var lambda_5: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_upgrade_entry)) }

    internal var lambda_6: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_export)) }

    internal var lambda_7: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_share)) }

    internal var lambda_8: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.task_action_open)) }
}
