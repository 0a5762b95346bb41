package cn.valviren.formatworkshop.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.convert.ConvertError
import cn.valviren.formatworkshop.convert.ConvertTask
import cn.valviren.formatworkshop.convert.TaskStatus
import cn.valviren.formatworkshop.ui.theme.LocalExtendedColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Maps a task status to its theme color. */
@Composable
fun statusColor(status: TaskStatus): Color = when (status) {
    TaskStatus.QUEUED, TaskStatus.CANCELED -> MaterialTheme.colorScheme.onSurfaceVariant
    TaskStatus.RUNNING -> MaterialTheme.colorScheme.primary
    TaskStatus.SUCCESS -> LocalExtendedColors.current.success
    TaskStatus.FAILED -> MaterialTheme.colorScheme.error
}

/**
 * Human-readable status text for a task. Failures append the reason for the error;
 * a null error maps to the generic failure text.
 */
@Composable
fun taskStatusText(task: ConvertTask): String = when (task.status) {
    TaskStatus.QUEUED -> stringResource(R.string.task_status_queued)
    // A negative progress means the percentage is not yet known, so no number is shown. The
    // progress bar below applies the same rule.
    TaskStatus.RUNNING -> if (task.progress < 0) {
        stringResource(R.string.task_status_preparing)
    } else {
        "${stringResource(R.string.task_status_running)} ${task.progress}%"
    }
    TaskStatus.SUCCESS -> stringResource(R.string.task_status_success)
    TaskStatus.CANCELED -> stringResource(R.string.task_status_canceled)
    TaskStatus.FAILED -> {
        val label = stringResource(R.string.task_status_failed)
        val reason = when (task.error) {
            ConvertError.FILE_CORRUPT -> R.string.error_file_corrupt
            ConvertError.UNSUPPORTED_FORMAT -> R.string.error_unsupported_format
            ConvertError.DRM_PROTECTED -> R.string.error_drm_protected
            ConvertError.INSUFFICIENT_STORAGE -> R.string.error_insufficient_storage
            ConvertError.PERMISSION_LOST -> R.string.error_permission_lost
            ConvertError.OUT_OF_MEMORY -> R.string.error_out_of_memory
            ConvertError.SYSTEM_INTERRUPTED -> R.string.error_system_interrupted
            ConvertError.FREE_DURATION_LIMIT -> R.string.error_free_duration_limit
            ConvertError.ENGINE_NOT_READY -> R.string.error_engine_not_ready
            ConvertError.GENERIC_ERROR -> R.string.error_generic
            null -> R.string.error_generic
        }
        "$label · ${stringResource(reason)}"
    }
}

/**
 * Failures that surface an upgrade CTA. Only the free-tier duration limit is
 * upgrade-resolvable.
 */
private fun isUpgradable(error: ConvertError?): Boolean =
    error == ConvertError.FREE_DURATION_LIMIT

/**
 * One history row: file name + format tag, a colored status word, a live progress bar while
 * converting, and — on SUCCESS — an export/share/open action row plus an export hint.
 */
@Composable
fun TaskItem(
    task: ConvertTask,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit,
    onShare: () -> Unit,
    onOpen: () -> Unit,
    onUpgrade: () -> Unit = {},
) {
    // The time text is computed once and passed to taskMeta, so the file's lastModified is read
    // only once per composition.
    val timeText = taskTimeText(task)

    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Row 1 — file name + format tag.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = task.fileName,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = task.outputFormat.name,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Row 1b — metadata line: output size + timestamp / creation time.
            Spacer(Modifier.height(2.dp))
            Text(
                text = taskMeta(task, timeText),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(4.dp))

            // Row 2 — status word + contextual action (cancel / retry/delete / delete).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = taskStatusText(task),
                    modifier = Modifier.weight(1f),
                    color = statusColor(task.status),
                    style = MaterialTheme.typography.bodySmall,
                )
                // This `when` covers every status, so a new TaskStatus value must be given its own
                // action here.
                when (task.status) {
                    TaskStatus.QUEUED, TaskStatus.RUNNING -> {
                        TextButton(onClick = onCancel) { Text(stringResource(R.string.common_cancel)) }
                    }
                    TaskStatus.FAILED, TaskStatus.CANCELED -> {
                        TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
                        TextButton(onClick = onDelete) { Text(stringResource(R.string.common_delete)) }
                    }
                    TaskStatus.SUCCESS -> {
                        TextButton(onClick = onDelete) { Text(stringResource(R.string.common_delete)) }
                    }
                }
            }

            // Progress bar — determinate while progress is known, indeterminate while it is
            // unknown (negative).
            if (task.status == TaskStatus.RUNNING) {
                if (task.progress < 0) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(
                        progress = { task.progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Upgrade CTA — only for upgrade-resolvable failures (free-tier duration limit).
            if (task.status == TaskStatus.FAILED && isUpgradable(task.error)) {
                FilledTonalButton(onClick = onUpgrade, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.task_upgrade_cta))
                }
            }

            // SUCCESS action row + export hint.
            if (task.status == TaskStatus.SUCCESS && task.outputPath != null) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilledTonalButton(onClick = onExport) { Text(stringResource(R.string.task_action_export)) }
                    Spacer(Modifier.width(4.dp))
                    TextButton(onClick = onShare) { Text(stringResource(R.string.task_action_share)) }
                    TextButton(onClick = onOpen) { Text(stringResource(R.string.task_action_open)) }
                }
                Text(
                    text = stringResource(R.string.task_success_export_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = LocalExtendedColors.current.warning,
                )
            }
        }
    }
}

/**
 * Timestamp label (MM-dd HH:mm). For successful tasks with an output file it uses the
 * file's lastModified; otherwise, or if reading it fails, the task createdAt.
 */
private fun taskTimeText(task: ConvertTask): String {
    val out = task.outputPath
    val time = if (task.status == TaskStatus.SUCCESS && out != null) {
        // File.lastModified() signals a missing file by returning 0 rather than throwing, so 0
        // falls back to createdAt as well.
        runCatching { File(out).lastModified() }.getOrDefault(0L).takeIf { it > 0 } ?: task.createdAt
    } else {
        task.createdAt
    }
    // The pattern has no year, and the digits follow the device's default locale.
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(time))
}

/**
 * Metadata line: "产物 <size> · <time>" for successful tasks whose output size can be read,
 * otherwise "创建于 <time>". Any failure reading the size degrades to the time-only line.
 */
private fun taskMeta(task: ConvertTask, timeText: String): String {
    val out = task.outputPath
    // The size is read whatever the status; the SUCCESS check below decides whether it is shown.
    // length() returns 0 for a missing file, which yields "0 B" rather than null.
    val sizeText = out?.let { runCatching { humanSize(File(it).length()) }.getOrNull() }
    return if (task.status == TaskStatus.SUCCESS && sizeText != null) {
        "产物 $sizeText · $timeText"
    } else {
        "创建于 $timeText"
    }
}

private fun humanSize(bytes: Long): String = when {
    // Locale.US keeps the decimal separator a dot whatever the device language. For example,
    // 1,572,864 bytes gives "1.5 MB", 1,536 bytes gives "2 KB" (%.0f rounds), and 1,048,575 bytes
    // gives "1024 KB", just under the MB threshold.
    bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    bytes >= 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/** Shares the task's output file via the FileProvider `content://` URI. */
fun shareOutput(context: Context, task: ConvertTask) {
    // Any exception is swallowed, so sharing fails silently. getUriForFile throws for a file
    // outside the provider's configured paths, and startActivity throws when no activity can
    // handle the intent.
    runCatching {
        // runCatching is inline, so this return exits shareOutput itself; with no output path
        // nothing happens.
        val path = task.outputPath ?: return
        val outFile = File(path)
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            outFile,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = task.outputFormat.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The null title leaves the chooser with the system's default heading.
        context.startActivity(Intent.createChooser(send, null))
    }
}

/** Opens the task's output file with a viewing app via an `ACTION_VIEW` intent. */
fun openOutput(context: Context, task: ConvertTask) {
    runCatching {
        // As in shareOutput, this returns from openOutput, and every failure below is swallowed by
        // runCatching.
        val path = task.outputPath ?: return
        val outFile = File(path)
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            outFile,
        )
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, task.outputFormat.mime)
            // The read grant applies to the data URI set above, which lets the viewer open the
            // file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(view)
    }
}
