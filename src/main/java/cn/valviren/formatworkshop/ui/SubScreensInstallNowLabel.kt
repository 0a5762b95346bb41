/*
 * Shows the install-now update string as text inside a row.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

/**
 * Only callable with a RowScope receiver.
 */
@Composable
fun RowScope.SubScreensInstallNowLabel() { Text(stringResource(R.string.update_btn_install_now)) }
