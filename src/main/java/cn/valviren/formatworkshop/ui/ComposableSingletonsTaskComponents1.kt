package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** 任务「取消」按钮文字（由 [TaskCancelLabel] 绘制），供 ComposableSingletonsTaskComponentsKt.lambda_1 复用。 */
internal val ComposableSingletonsTaskComponents1: @Composable RowScope.() -> Unit = { TaskCancelLabel() }
