/*
 * Settings page with a display mode chooser, an output folder row, a crash report switch and
 * buttons that push sub-screens through onOpen. It also defines the folder picker that the history
 * page uses too. Mode and folder come from the app preferences' flows, so any change to them
 * recomposes the page. The switch keeps its own state, seeded once from the stored preference.
 */
package cn.valviren.formatworkshop.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.platform.AppPrefs
import cn.valviren.formatworkshop.platform.CrashReportPrefs
import cn.valviren.formatworkshop.platform.CrashReporter
import cn.valviren.formatworkshop.platform.OutputExporter

/** 设置：显示模式、输出位置、崩溃反馈开关，以及各子页面入口（由 [onOpen] 压栈）。 */
@Composable
fun SettingsScreen(onOpen: (Screen) -> Unit) {
    val context = LocalContext.current
    val mode by AppPrefs.displayMode.collectAsState()
    val exportTree by AppPrefs.exportTreeUri.collectAsState()
    // Seeded from storage only on first composition; after that, the switch handler updates it
    // together with the stored value.
    var crashReport by remember { mutableStateOf(CrashReportPrefs.isEnabled(context)) }
    // Unlike the history page, picking a folder here only saves it and starts no export.
    val pickFolder = rememberExportFolderPicker { AppPrefs.setExportTreeUri(context, it) }

    // The whole page scrolls vertically, so the sub-screen buttons stay reachable on short
    // screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(stringResource(R.string.settings_display_mode), style = MaterialTheme.typography.titleSmall)
        Row {
            // Each chip pairs a mode constant with its label. The chip whose constant equals the
            // current mode shows as selected, and clicking saves that mode through AppPrefs.
            listOf(
                AppPrefs.MODE_SYSTEM to R.string.settings_mode_system,
                AppPrefs.MODE_LIGHT to R.string.settings_mode_light,
                AppPrefs.MODE_DARK to R.string.settings_mode_dark,
            ).forEach { (m, label) ->
                FilterChip(
                    selected = mode == m,
                    onClick = { AppPrefs.setDisplayMode(context, m) },
                    label = { Text(stringResource(label)) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        Text(stringResource(R.string.home_output_location), style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the saved folder's display name, falling back to the unset text when no folder
            // is saved or displayNameOf yields null.
            Text(
                text = exportTree?.let { OutputExporter.displayNameOf(context, it) }
                    ?: stringResource(R.string.home_output_location_unset),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = { pickFolder.launch(null) }) {
                Text(stringResource(R.string.tasks_output_folder_choose))
            }
            // The clear button appears only while a folder is saved; clearing stores null as the
            // export folder.
            if (exportTree != null) {
                TextButton(onClick = { AppPrefs.setExportTreeUri(context, null) }) { SettingsExportDirClearLabel() }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_crash_report), style = MaterialTheme.typography.titleSmall)
                Text(
                    stringResource(R.string.settings_crash_report_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The preference is written before sync runs, because sync reads it to decide whether
            // to install or remove the crash handler.
            Switch(
                checked = crashReport,
                onCheckedChange = {
                    CrashReportPrefs.setEnabled(context, it)
                    crashReport = it
                    CrashReporter.sync(context)
                },
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        TextButton(onClick = { onOpen(Screen.MemberDetail) }) { Text(stringResource(R.string.member_detail_title)) }
        TextButton(onClick = { onOpen(Screen.RestorePurchase) }) { SubScreensRestoreLabel() }
        TextButton(onClick = { onOpen(Screen.CheckUpdate) }) { SubScreensUpdateActionLabel() }
        TextButton(onClick = { onOpen(Screen.ServiceHelp) }) { SubScreensContactServiceLabel() }
        TextButton(onClick = { onOpen(Screen.OpenSource) }) { Text(stringResource(R.string.open_source_title)) }
        // Agreement(false) opens the user agreement and Agreement(true) the privacy policy.
        TextButton(onClick = { onOpen(Screen.Agreement(false)) }) { Text(stringResource(R.string.user_agreement_title)) }
        TextButton(onClick = { onOpen(Screen.Agreement(true)) }) { Text(stringResource(R.string.privacy_policy_title)) }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * 系统文件夹选择器：请求持久读写授权，让树 URI 以后仍可用，再把它交给 [onPicked]（取消时不回调）。
 * 授权抛异常时（runCatching）URI 照样交出。
 */
@Composable
internal fun rememberExportFolderPicker(onPicked: (String) -> Unit): ManagedActivityResultLauncher<Uri?, Uri?> {
    val context = LocalContext.current
    // OpenDocumentTree takes an optional starting URI; both callers launch it with null, so the
    // system picker opens at its default location.
    return rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        if (treeUri == null) return@rememberLauncherForActivityResult
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        // Passed on as a string, the form that AppPrefs.setExportTreeUri and the exporter take.
        onPicked(treeUri.toString())
    }
}
