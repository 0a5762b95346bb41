/*
 * Shows a one-line hint inside the home screen's free-tier banner and fills the banner's surface
 * with it; the hint text depends on the shared limitHint value.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import cn.valviren.formatworkshop.R

internal class HomeScreenLimitGuide(
    private val limitHint: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A limitHint of exactly 1 selects the limit guide. Any other value selects the duration
        // guide, so 2 or 3 both show the duration text.
        Text(
            text = stringResource(
                if (limitHint.value == 1) R.string.home_free_limit_guide
                else R.string.home_free_duration_guide,
            ),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
