package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

/**
 * Each label is a RowScope content lambda, so it fits a row-shaped slot such as button content;
 * its string is read at composition.
 */
object ComposableSingletonsConsentScreen {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.consent_user_agreement)
        )
    }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.consent_privacy_policy)
        )
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.consent_btn_enter)
        )
    }
}
