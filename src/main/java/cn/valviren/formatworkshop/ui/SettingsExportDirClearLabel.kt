package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.valviren.formatworkshop.R

/** 设置 · 导出目录"清除"按钮文字 */
@Composable
fun RowScope.SettingsExportDirClearLabel() { Text(stringResource(R.string.setting_export_dir_clear)) }
