/*
 * Contract for an update feature: callers label a button with actionLabelRes, trigger onAction,
 * observe prompt and state, and answer prompts via onPromptAction. Only actionLabelRes and
 * onAction lack defaults; the defaults emit idle values and do nothing.
 */
package cn.valviren.formatworkshop.platform

import android.content.Context
import androidx.annotation.StringRes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface UpdateChecker {
    /** 操作按钮的文字说明资源。 */
    @get:StringRes val actionLabelRes: Int

    /** 点击操作按钮后触发检查/下载流程。 */
    fun onAction(context: Context, callback: (String) -> Unit)

    /** 待用户确认的下载/安装/继续更新请求；空闲时为 null。 */
    val prompt: StateFlow<UpdatePrompt?> get() = MutableStateFlow(null)

    /** 用户对更新提示作出的选择。 */
    fun onPromptAction(context: Context, action: UpdateAction) = Unit

    /** 当前更新状态；空闲时为 Idle。 */
    val state: StateFlow<UpdateState> get() = MutableStateFlow(UpdateState.Idle)

    /** App 启动时的静默检查；默认不做任何事。 */
    fun startupCheck(context: Context) {}
}
