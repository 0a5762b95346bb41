/*
 * Holds the app's secondary Compose pages, each drawn as a back-button header above its own
 * content. Most pages pass their body to PageScaffold, which puts it in a padded, vertically
 * scrolling column. The agreement page builds its own header and gives the rest of the screen to a
 * WebView instead. The restore and update pages hand their work to Platform handlers: the restore
 * page stores the callback's outcome as a string resource id in local state, and the update page
 * redraws from the update checker's state flow. External links go through openUrl, which drops any
 * launch failure.
 */
package cn.valviren.formatworkshop.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.member.MemberRestoreApplier
import cn.valviren.formatworkshop.payment.RestoreResult
import cn.valviren.formatworkshop.platform.Platform
import cn.valviren.formatworkshop.platform.UpdateAction
import cn.valviren.formatworkshop.platform.UpdateLevel
import cn.valviren.formatworkshop.platform.UpdateState

/**
 * Only the body scrolls; the header row stays put. Because the body sits inside verticalScroll, it
 * is measured with unbounded height, so a child that must fill the height or scroll on its own (a
 * lazy list, a WebView sized to fill) cannot be measured correctly in here.
 */
@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            content()
        }
    }
}

// ——— 恢复购买 ———
@Composable
fun RestorePurchaseScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds a string resource id rather than text; null until the first restore callback. It uses
    // plain remember, so the message is lost when the activity is recreated.
    var resultMsg by remember { mutableStateOf<Int?>(null) }
    PageScaffold(title = stringResource(R.string.restore_purchase_title), onBack = onBack) {
        Text(stringResource(R.string.restore_buy_content), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // Read again on each recomposition; while false the button is disabled and restore cannot
        // be started from this page.
        val restoreEnabled = Platform.restoreHandler.restoreEnabled
        Button(
            onClick = {
                Platform.restoreHandler.restore { result ->
                    // 按恢复结果选择提示文案
                    val outcome = MemberRestoreApplier.apply(context, result)
                    // The applier's outcome decides the message. SKIPPED is split by the raw
                    // result: a RestoreResult.Error gives restore_failed, and any other result
                    // gives restore_not_purchased, the same text as REVOKED.
                    resultMsg = when (outcome) {
                        MemberRestoreApplier.Outcome.APPLIED -> R.string.restore_success
                        MemberRestoreApplier.Outcome.REVOKED -> R.string.restore_not_purchased
                        MemberRestoreApplier.Outcome.SKIPPED -> when (result) {
                            is RestoreResult.Error -> R.string.restore_failed
                            else -> R.string.restore_not_purchased
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = restoreEnabled,
        ) { Text(stringResource(R.string.restore_buy_title)) }
        // Nothing appears below the button until a restore callback has set a message.
        resultMsg?.let {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(it), style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ——— 检查更新页（版本/进度/提示 UI）———
@Composable
fun CheckUpdateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // collectAsState recomposes the page on every emission, so each block below reflects the
    // checker's current state.
    val state by Platform.updateChecker.state.collectAsState()
    PageScaffold(title = stringResource(R.string.item_check_update), onBack = onBack) {
        Text(stringResource(R.string.update_content), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.update_current_version, "1.0.2"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // 版本信息 + 不同更新类型提示（Available / Ready 显示）
        val update = when (val s = state) {
            is UpdateState.Available -> s.level to s.versionName
            is UpdateState.Ready -> s.level to s.versionName
            else -> null
        }
        // The pair (level, versionName) exists only for Available and Ready; for every other state
        // the version block is skipped.
        if (update != null) {
            val (updLevel, updName) = update
            Spacer(Modifier.height(12.dp))
            // The when has no else branch, so adding a value to UpdateLevel will not compile until
            // a label is given here.
            val levelText = when (updLevel) {
                UpdateLevel.FORCE -> stringResource(R.string.update_level_force)
                UpdateLevel.SUGGEST -> stringResource(R.string.update_level_suggest)
                UpdateLevel.SILENT -> stringResource(R.string.update_level_silent)
            }
            Text(
                text = stringResource(R.string.update_state_available, updName, levelText),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Only Available carries notes. In Ready the version line still shows, but no notes
            // do.
            val notes = (state as? UpdateState.Available)?.notes
            if (!notes.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    notes,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // 下载进度条（Downloading）
        val dl = state
        // The delegated state is copied into a local val so the type checks can smart-cast it to
        // Downloading or Ready.
        if (dl is UpdateState.Downloading) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.update_state_downloading, dl.progress),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            // progress is treated as a percentage: 45 becomes 0.45 of the bar, and the same 45 is
            // formatted into the text above.
            LinearProgressIndicator(
                progress = { dl.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (dl is UpdateState.Ready) {
            // 已下载待安装提示（Ready）
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.update_state_ready),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The main button shows in every state. What it does is left to onAction, and a null
        // message from its callback shows no toast.
        Spacer(Modifier.height(16.dp))
        // 主按钮交由 UpdateChecker.onAction 处理；返回的提示以 Toast 显示
        Button(
            onClick = {
                Platform.updateChecker.onAction(context) { msg ->
                    msg?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.update_check)) }
        // Ready 时额外的安装按钮
        if (state is UpdateState.Ready) {
            // In Ready, two buttons show: the general action button and this direct INSTALL
            // prompt.
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { Platform.updateChecker.onPromptAction(context, UpdateAction.INSTALL) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.update_install_action)) }
        }
    }
}

// ——— 服务帮助 ———
@Composable
fun ServiceHelpScreen(onBack: () -> Unit) {
    // The context is captured for openUrl in the button's click handler.
    val context = LocalContext.current
    PageScaffold(title = stringResource(R.string.service_help_title), onBack = onBack) {
        Text(stringResource(R.string.service_help_content), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // 服务链接为空时显示不可用提示
        if ("".isNotBlank()) {
            Button(
                onClick = { openUrl(context, "") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.service_help_title)) }
        } else {
            // Shown instead of a link button, using the same small muted style as the other
            // secondary notes.
            Text(
                stringResource(R.string.setting_service_unavailable),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ——— 开源协议（LGPL-2.1 全文）———
@Composable
fun OpenSourceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Empty text means "not loaded". It keeps the pending label on screen until the asset has been
    // read.
    var licenseFullText by remember { mutableStateOf("") }

    // 读取 assets 中的完整许可证文本
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the read runs once each time the page enters composition. Any failure,
        // such as a missing asset, leaves the text empty and the pending label in place instead of
        // throwing.
        licenseFullText = try {
            context.assets.open("lgpl-2.1.txt")
                .bufferedReader()
                .use { it.readText() }
        } catch (_: Throwable) {
            ""
        }
    }

    PageScaffold(title = stringResource(R.string.open_source_title), onBack = onBack) {
        Text(stringResource(R.string.open_source_content), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { openUrl(context, "https://docs.example/agreement/opensource.html") }) {
            Text(stringResource(R.string.open_source_link))
        }
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.open_source_license_title), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        // Once loaded, the full license is shown in monospace so its fixed-width layout is kept.
        if (licenseFullText.isNotEmpty()) {
            Text(licenseFullText, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        } else {
            Text(stringResource(R.string.open_source_license_pending), style = MaterialTheme.typography.labelSmall)
        }
    }
}

// ——— 用户协议 / 隐私政策（WebView 加载对应协议 URL）———
@Composable
fun AgreementScreen(isPrivacy: Boolean, onBack: () -> Unit) {
    // The flag chooses both the title and the page URL, so the two always match.
    val title = stringResource(if (isPrivacy) R.string.privacy_policy_title else R.string.user_agreement_title)
    val url = if (isPrivacy) "https://docs.example/agreement/privacy.html"
    else "https://docs.example/agreement/user.html"
    // PageScaffold is not used here. Its scrolling column would give the WebView unbounded height,
    // so this page builds the same header and lets the WebView fill the remaining space and scroll
    // itself.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
        // The factory runs only when the view is created, and there is no update block. If
        // isPrivacy changes while this stays composed, the WebView keeps the first page.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** 用浏览器打开 [url]；没有可处理的应用等失败一律忽略。 */
fun openUrl(context: Context, url: String) {
    // runCatching drops every failure, including having no app to handle the URL.
    // FLAG_ACTIVITY_NEW_TASK lets the launch start from a context that is not an Activity.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
