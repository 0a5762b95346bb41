/*
 * Provides the labels for the consent screen's buttons. Each lambda looks up its string resource
 * during composition, so the text follows the current configuration.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

object ConsentScreenLabels {
    internal val userAgreement: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.consent_user_agreement)
        )
    }

    internal val privacyPolicy: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.consent_privacy_policy)
        )
    }

    /**
     * The RowScope receiver means this can only be invoked where a RowScope is available, such as
     * a Material button's content slot.
     */
    internal val enter: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.consent_btn_enter)
        )
    }
}
