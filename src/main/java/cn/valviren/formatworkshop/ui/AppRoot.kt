/*
 * Chooses at the root between the consent screen and the main app, then runs the main app on a
 * back stack of Screen values held in Compose state. Whatever entry is last in that stack is
 * rendered. Bottom bar tabs replace the stack root, inner pages push entries, and those pages pop
 * through their onBack callbacks or the system back key. The task list from TaskRepository feeds a
 * badge that counts unfinished tasks. The update checker's prompt flow shows UpdateDialog while it
 * holds a value, and the dialog's buttons report the chosen UpdateAction back to the checker.
 */
package cn.valviren.formatworkshop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.convert.TaskStatus
import cn.valviren.formatworkshop.member.MemberStore
import cn.valviren.formatworkshop.platform.Platform
import cn.valviren.formatworkshop.platform.UpdateAction
import cn.valviren.formatworkshop.platform.UpdateLevel
import cn.valviren.formatworkshop.platform.UpdatePrompt
import kotlinx.coroutines.delay

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Keyed on Unit, so the member refresh runs once each time AppRoot enters composition, whether
    // or not the consent screen is the one shown.
    LaunchedEffect(Unit) { MemberStore.refresh(context) }
    // Seeded from ConsentPrefs only once, then remembered. After onAgree saves the preference,
    // flipping this local flag swaps in MainScreen without reading prefs again.
    var agreed by remember { mutableStateOf(ConsentPrefs.isAgreed(context)) }
    if (!agreed) {
        ConsentScreen(onAgree = {
            ConsentPrefs.setAgreed(context)
            agreed = true
        })
    } else {
        MainScreen()
    }
}

@Composable
private fun MainScreen() {
    // Starts as [Home], and stack.last() is the visible page. Inner pages pop with
    // removeAt(lastIndex), which only works because they are pushed above a root entry that tab
    // clicks overwrite but never remove.
    val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
    val current = stack.last()
    val tasks by TaskRepository.tasks.collectAsState()
    // Counts both waiting and active tasks. With statuses QUEUED, RUNNING and one other, this
    // gives 2 and the History badge reads "2"; a count of 0 hides the badge.
    val runningCount = tasks.count { it.status == TaskStatus.QUEUED || it.status == TaskStatus.RUNNING }
    val context = LocalContext.current

    // 启动后延迟检查一次更新
    LaunchedEffect(Unit) {
        // Waits 5000 ms before the first check. If MainScreen leaves composition sooner,
        // LaunchedEffect cancels the coroutine and the check does not run.
        delay(5000)
        Platform.updateChecker.startupCheck(context)
    }

    val prompt by Platform.updateChecker.prompt.collectAsState()
    // The dialog is composed only while the checker's prompt flow holds a non-null value.
    prompt?.let { UpdateDialog(it) }

    // 系统返回仅在非首页时回上一级
    BackHandler(enabled = stack.size > 1) { stack.removeAt(stack.lastIndex) }

    Scaffold(
        bottomBar = {
            val items = listOf(
                Triple(Screen.Home, R.string.nav_home, Icons.Filled.Home),
                Triple(Screen.History, R.string.nav_history, Icons.AutoMirrored.Filled.List),
                Triple(Screen.Settings, R.string.nav_settings, Icons.Filled.Settings),
            )
            NavigationBar(
                // 贴近系统导航条、缩短底栏高度
                modifier = Modifier.navigationBarsPadding().height(60.dp),
                windowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                // A tab click drops every pushed page and then overwrites the root. For example,
                // [Settings, OpenSource] becomes [History] after tapping History, so pages pushed
                // within a tab are not kept.
                items.forEach { (screen, labelRes, icon) ->
                    val label = stringResource(labelRes)
                    // Selection compares against the top entry, so no tab is highlighted while a
                    // pushed page such as MemberDetail is showing.
                    NavigationBarItem(
                        selected = current == screen,
                        onClick = {
                            while (stack.size > 1) stack.removeAt(stack.lastIndex)
                            stack[0] = screen
                        },
                        icon = {
                            BadgedBox(badge = {
                                if (screen == Screen.History && runningCount > 0) Badge { Text("$runningCount") }
                            }) {
                                Icon(icon, contentDescription = label)
                            }
                        },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
            // Binding s lets the Agreement branch read its privacy flag after the smart cast.
            when (val s = current) {
                // Home and History both push MemberDetail onto whatever root is current, so back
                // from it returns to the tab that opened it.
                Screen.Home -> HomeScreen(onOpenMember = { stack.add(Screen.MemberDetail) })
                Screen.History -> HistoryScreen(
                    onOpenMember = { stack.add(Screen.MemberDetail) },
                    onBackToHome = {
                        while (stack.size > 1) stack.removeAt(stack.lastIndex)
                        stack[0] = Screen.Home
                    },
                )
                // SettingsScreen chooses which Screen to push, and each of the pages below pops
                // only itself.
                Screen.Settings -> SettingsScreen(onOpen = { stack.add(it) })
                Screen.MemberDetail -> MemberScreen(onBack = { stack.removeAt(stack.lastIndex) })
                Screen.RestorePurchase -> RestorePurchaseScreen(onBack = { stack.removeAt(stack.lastIndex) })
                Screen.CheckUpdate -> CheckUpdateScreen(onBack = { stack.removeAt(stack.lastIndex) })
                Screen.ServiceHelp -> ServiceHelpScreen(onBack = { stack.removeAt(stack.lastIndex) })
                Screen.OpenSource -> OpenSourceScreen(onBack = { stack.removeAt(stack.lastIndex) })
                is Screen.Agreement -> AgreementScreen(isPrivacy = s.privacy, onBack = { stack.removeAt(stack.lastIndex) })
            }
        }
    }
}

/**
 * 更新对话框：
 *  - FORCE：无[忽略][稍后]、点外部不关闭；
 *  - 其余等级：点外部等同[稍后]，另有[忽略][稍后]两按钮；
 *  - [更新]：已可安装时触发安装，否则触发更新。
 */
@Composable
private fun UpdateDialog(prompt: UpdatePrompt) {
    val context = LocalContext.current
    val checker = Platform.updateChecker
    // Both the dismiss behaviour and the title and warning text below depend on this flag.
    val isForce = prompt.level == UpdateLevel.FORCE

    // For FORCE the request is ignored, so tapping outside or pressing back leaves the dialog
    // open.
    AlertDialog(
        onDismissRequest = {
            // 强制更新时点外部不关闭；其余点外部即"稍后"
            if (!isForce) checker.onPromptAction(context, UpdateAction.LATER)
        },
        confirmButton = {
            TextButton(onClick = {
                checker.onPromptAction(context, if (prompt.readyToInstall) UpdateAction.INSTALL else UpdateAction.UPDATE)
            }) {
                Text(
                    if (prompt.readyToInstall) stringResource(R.string.update_install)
                    else stringResource(R.string.update_update)
                )
            }
        },
        dismissButton = {
            if (!isForce) {
                // For FORCE the dismiss slot stays empty, so update is the only button offered.
                Row {
                    TextButton(onClick = {
                        checker.onPromptAction(context, UpdateAction.SKIP)
                    }) { Text(stringResource(R.string.update_skip)) }
                    TextButton(onClick = {
                        checker.onPromptAction(context, UpdateAction.LATER)
                    }) { Text(stringResource(R.string.update_later)) }
                }
            }
        },
        title = {
            Text(
                if (isForce) stringResource(R.string.update_dialog_title_force)
                else stringResource(R.string.update_dialog_title_suggest)
            )
        },
        text = {
            Column {
                Text(
                    stringResource(R.string.update_new_version_line, prompt.versionName),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only forced prompts add the error-coloured line saying the update is required.
                if (isForce) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.update_force_must),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Notes that are empty or only whitespace are skipped together with their spacer,
                // so no gap is left under the version line.
                if (prompt.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(prompt.notes, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
