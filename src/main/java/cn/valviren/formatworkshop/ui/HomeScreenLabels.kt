package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

/**
 * These lambdas capture nothing, so one shared instance can serve every caller; selectFiles uses the
 * same resource as the History label but is a separate field.
 */
object HomeScreenLabels {
    internal val clearAll: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_clear_all)
        )
    }

    internal val delete: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.task_action_delete)
        )
    }

    internal val selectFiles: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_select_files)
        )
    }

    internal val changeOutputLocation: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_output_location_change)
        )
    }
}
