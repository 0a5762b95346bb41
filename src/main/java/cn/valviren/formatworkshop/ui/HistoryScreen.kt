/*
 * Lists every task from the repository's live flow with cancel, retry, delete, export, share and
 * open actions, or shows an empty state with a button back home. Export needs a folder: with one
 * saved, the copy starts at once. Otherwise the task is parked in pendingExport and the picker
 * opens; its callback saves the folder and exports the parked task. The copy runs on the IO
 * dispatcher in this screen's coroutine scope and ends with a toast.
 */
package cn.valviren.formatworkshop.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.convert.ConvertTask
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.platform.AppPrefs
import cn.valviren.formatworkshop.platform.OutputExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 历史：全部任务（含已结束的）及其操作。导出写到「输出位置」文件夹，未设置时先让用户选一个。
 * 没有任务时提供回首页选文件的入口。
 */
@Composable
fun HistoryScreen(onOpenMember: () -> Unit, onBackToHome: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tasks by TaskRepository.tasks.collectAsState()
    val exportTree by AppPrefs.exportTreeUri.collectAsState()
    // 等待选文件夹后再导出的任务
    var pendingExport by remember { mutableStateOf<ConvertTask?>(null) }
    // The chosen folder is saved before the export, so later exports skip the picker. Cancelling
    // the picker leaves the old task parked, but the next export without a folder replaces it
    // before reopening the picker.
    val pickFolder = rememberExportFolderPicker { tree ->
        AppPrefs.setExportTreeUri(context, tree)
        pendingExport?.let { exportTask(context, scope, it, tree) }
        pendingExport = null
    }

    if (tasks.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.history_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = onBackToHome, content = HistoryScreenLabels.selectFiles)
        }
        // The picker is remembered above this branch, so it stays registered whether or not the
        // list is shown.
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Keying rows by task id keeps each row's state with its own task when tasks are added,
        // removed or reordered.
        items(tasks, key = { it.id }) { task ->
            TaskItem(
                task = task,
                onCancel = { TaskRepository.cancelTask(context, task.id) },
                onRetry = { TaskRepository.retryTask(context, task.id) },
                onDelete = { TaskRepository.removeTask(context, task.id) },
                onExport = {
                    val tree = exportTree
                    if (tree != null) {
                        exportTask(context, scope, task, tree)
                    } else {
                        // With no saved folder, the task waits in pendingExport and the picker
                        // opens with no starting location.
                        pendingExport = task
                        pickFolder.launch(null)
                    }
                },
                onShare = { shareOutput(context, task) },
                onOpen = { openOutput(context, task) },
                onUpgrade = onOpenMember,
            )
        }
    }
}

/** 后台导出一份到 [tree]，结果以 Toast 提示。 */
private fun exportTask(context: Context, scope: CoroutineScope, task: ConvertTask, tree: String) {
    // A task with no output path returns here without launching a coroutine or showing a toast.
    val path = task.outputPath ?: return
    scope.launch {
        val saved = withContext(Dispatchers.IO) {
            // The base name drops only the last extension, so clip.final.mov becomes clip.final;
            // the output format supplies the new extension and MIME type.
            OutputExporter.exportToTree(
                context, path, tree,
                task.fileName.substringBeforeLast('.'),
                task.outputFormat.ext, task.outputFormat.mime,
            )
        }
        // A non-null result from the exporter is shown in the success message; null means the
        // export failed.
        val text = if (saved != null) context.getString(R.string.history_export_done, saved)
        else context.getString(R.string.history_export_failed)
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
