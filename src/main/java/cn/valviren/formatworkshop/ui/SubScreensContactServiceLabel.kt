package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

/** 联系客服按钮文字 */
@Composable
fun RowScope.SubScreensContactServiceLabel() { Text(stringResource(R.string.btn_contact_service)) }
