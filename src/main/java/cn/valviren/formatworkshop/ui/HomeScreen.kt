/*
 * Composes the home screen, where the user picks input documents, chooses one output format per
 * media category, optionally sets a global export folder and queues conversions. Picked files are
 * held in remembered local state. The document picker's callback gets each URI's display name,
 * classifies it with FormatSpec.categoryOf, merges it into that list and, for non-VIP members,
 * trims the list to FREE_MAX_FILES. The start button turns each picked file into a ConvertTask
 * using the format chosen for its category, skips pairs that are already queued or running, and
 * hands the rest to TaskRepository after starting the foreground service. Task and membership
 * StateFlows are collected as Compose state, so the task list and button states recompose whenever
 * they emit.
 */
package cn.valviren.formatworkshop.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.compose.runtime.collectAsState
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.convert.ConvertForegroundService
import cn.valviren.formatworkshop.convert.ConvertTask
import cn.valviren.formatworkshop.convert.FormatSpec
import cn.valviren.formatworkshop.convert.MediaCategory
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.convert.TaskStatus
import cn.valviren.formatworkshop.member.MemberStore
import cn.valviren.formatworkshop.platform.AppPrefs
import cn.valviren.formatworkshop.platform.OutputExporter

/** 免费版一次最多可选的文件数 */
private const val FREE_MAX_FILES = 3

/**
 * 首页：选文件 → 选输出格式（按文件分类单选）→ 开始转换；并展示进行中的转换任务。
 */
@Composable
fun HomeScreen(onOpenMember: () -> Unit) {
    // One context serves the toasts, both pickers, the permission check, the service start and the
    // task repository calls.
    val context = LocalContext.current
    // isVip() on this value decides both whether the picker callback trims the merged list and
    // whether the upgrade link under the file card is shown.
    val memberState by MemberStore.state.collectAsState()
    // Every screen section below the pickers is derived from this list, so any repository update
    // recomposes the whole screen.
    val tasks by TaskRepository.tasks.collectAsState()
    // 进行中视图：只展示排队/运行中的任务
    val activeTasks = tasks.filter { it.status == TaskStatus.QUEUED || it.status == TaskStatus.RUNNING }
    // A non-zero count keeps the start button enabled when nothing is picked and switches its
    // label to the resume text; for example, 0 picked files with 2 queued tasks gives an enabled
    // button labelled resume.
    val queuedCount = activeTasks.count { it.status == TaskStatus.QUEUED }

    // 已选输入文件
    val picked = remember { mutableStateOf<List<PickedFile>>(emptyList()) }
    // 每个分类当前选中的输出格式
    val format = remember {
        // A state map, so tapping a chip recomposes the chip rows. The defaults give all three
        // categories an entry before any chip is tapped, so a picked file's category normally
        // finds a target when conversion starts.
        mutableStateMapOf<MediaCategory, OutputFormat>(
            MediaCategory.VIDEO to OutputFormat.MP4,
            MediaCategory.AUDIO to OutputFormat.MP3,
            MediaCategory.IMAGE to OutputFormat.JPG,
        )
    }
    // 免费版选择超过上限时置 1，清空或开始转换后复位
    val freeLimitHint = remember { mutableStateOf(0) }

    // 先选文件
    val pickDocs = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Incoming URIs are first deduplicated by string form. Files with no resolvable name, or
        // whose name yields no category, are dropped; only the second case shows a toast.
        val newOnes = uris
            .distinctBy { it.toString() }
            .mapNotNull { uri ->
                val name = displayNameOf(context, uri) ?: return@mapNotNull null
                // The category depends only on the display name, not on the document's MIME type
                // or content.
                val cat = FormatSpec.categoryOf(name)
                if (cat == null) {
                    // 不支持的扩展名明确提示，而不是静默丢弃
                    Toast.makeText(
                        context,
                        context.getString(R.string.home_unsupported_file, name),
                        Toast.LENGTH_SHORT,
                    ).show()
                    null
                } else PickedFile(uri, name, cat)
            }
        // If every new pick was rejected, the current selection is left as it was and the limit
        // logic is skipped.
        if (newOnes.isEmpty()) return@rememberLauncherForActivityResult
        // Earlier picks come first, so they survive the trim below. A URI picked again in a later
        // session is kept only once.
        val merged = (picked.value + newOnes).distinctBy { it.uri.toString() }
        // 免费版：最多保留 FREE_MAX_FILES 个文件，超出时提示开通 VIP
        val limited = if (memberState.isVip) merged else {
            // For example, with 2 files already picked and 3 new ones, merged has 5 entries. That
            // exceeds 3, so the toast shows, the hint is set, and the kept list is the 2 old files
            // plus the first new one.
            if (merged.size > FREE_MAX_FILES) {
                Toast.makeText(context, R.string.home_free_file_limit, Toast.LENGTH_SHORT).show()
                freeLimitHint.value = 1
            }
            // take runs even when the list is within the limit, where it changes nothing.
            merged.take(FREE_MAX_FILES)
        }
        // Assigning a new list, rather than mutating the old one, is what triggers recomposition.
        picked.value = limited
    }

    // 通知权限（Android 13+）：无论是否允许都继续转换
    val requestNotificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // 全局输出文件夹（SAF 树 URI），未设置时为 null
    val globalExportTreeUri by AppPrefs.exportTreeUri.collectAsState()

    // Opens the system tree picker for the export folder. The saved string flows back through
    // AppPrefs.exportTreeUri, which updates the folder label below.
    val pickFolder = rememberExportFolderPicker { tree ->
        AppPrefs.setExportTreeUri(context, tree)
        // 不立即转换：由用户再点「开始转换」触发
    }

    // The whole screen scrolls as one column because the active task list below can grow without
    // limit.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(10.dp))

        // ① 已选输入文件
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.home_selected_files),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // The clear action appears only when something is picked. It also resets the
            // free-limit hint so the upgrade link disappears.
            if (picked.value.isNotEmpty()) {
                TextButton(onClick = {
                    picked.value = emptyList()
                    freeLimitHint.value = 0
                }) {
                    Text(stringResource(R.string.home_clear_files))
                }
            }
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp)) {
                // Three layouts: a prompt when empty; a single name on up to two lines with its
                // own remove button; or a count header followed by one single-line row per file.
                when {
                    picked.value.isEmpty() -> Text(
                        stringResource(R.string.home_no_file_prompt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    picked.value.size == 1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            picked.value[0].name,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // With only one file, removing it simply empties the list. The free-limit
                        // hint is not touched here.
                        IconButton(onClick = { picked.value = emptyList() }) {
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.home_remove_file))
                        }
                    }
                    else -> {
                        // 多个文件：逐行列出，每行可单独移除
                        Text(
                            stringResource(R.string.home_files_count, picked.value.size),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.height(2.dp))
                        picked.value.forEach { f ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    f.name,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Removal matches on URI equality. The list was already
                                // deduplicated by URI string, so this removes just the tapped row.
                                IconButton(onClick = { picked.value = picked.value.filterNot { it.uri == f.uri } }) {
                                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.home_remove_file))
                                }
                            }
                        }
                    }
                }
                // 免费版超出文件上限时提供开通会员入口
                if (freeLimitHint.value > 0 && !memberState.isVip) {
                    // The link needs both the hint and a non-VIP state. If the user becomes VIP,
                    // the link hides even though the hint stays set.
                    TextButton(onClick = onOpenMember) {
                        Text(stringResource(R.string.home_free_file_limit))
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { pickDocs.launch(arrayOf("*/*")) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.home_pick_files))
        }
        Spacer(Modifier.height(12.dp))

        // ② 选输出格式（按文件分类；未选文件时为预览态）
        Text(
            stringResource(R.string.home_output_format),
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(2.dp))
        // Categories present in the current selection; a chip row is clickable only if its
        // category is in this set.
        val selCategories = picked.value.map { it.category }.toSet()
        // One row per MediaCategory entry, in declaration order, always shown, even with no files,
        // as a preview.
        MediaCategory.entries.forEach { cat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(categoryLabelRes(cat)),
                    modifier = Modifier.width(40.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // 本分类下所有可选格式；只有已选文件中含该分类时可点
                val catFormats = OutputFormat.entries.filter { it.category == cat }
                // Only this category's formats are listed. A disabled row still shows which format
                // is currently stored for it in the map.
                catFormats.forEach { f ->
                    FilterChip(
                        selected = format[cat] == f,
                        onClick = { format[cat] = f },
                        label = { Text(f.name) },
                        enabled = cat in selCategories,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
            }
        }
        // Explains why every chip is disabled while nothing is picked.
        if (picked.value.isEmpty()) {
            Text(
                stringResource(R.string.home_format_pick_first),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(12.dp))

        // 输出位置：全局默认输出文件夹
        Text(
            stringResource(R.string.home_output_location),
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The folder name is resolved through OutputExporter on each recomposition. A null
                // result, or an unset URI, falls back to the "unset" label.
                val folderName = globalExportTreeUri?.let { OutputExporter.displayNameOf(context, it) }
                Text(
                    text = folderName ?: stringResource(R.string.home_output_location_unset),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = stringResource(R.string.home_output_location_desc),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Passing null starts the tree picker with no suggested initial folder.
            TextButton(onClick = { pickFolder.launch(null) }) {
                Text(stringResource(R.string.tasks_output_folder_choose))
            }
            if (globalExportTreeUri != null) {
                // Shown only while a folder is set. Tapping it writes null, which clears the
                // global folder.
                TextButton(onClick = { AppPrefs.setExportTreeUri(context, null) }) {
                    Text(stringResource(R.string.tasks_output_folder_change))
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // ③ 主动作：直接开始转换
        // 有已选文件或排队中的任务即可开始；同 (源文件+目标格式) 已在队列/执行中则跳过，避免重复转换。
        val canStart = picked.value.isNotEmpty() || queuedCount > 0
        // The permission request, service start and enqueueing run in one tap. The service is
        // started before the tasks are added.
        Button(
            onClick = {
                // Android 13+ 先申请通知权限，再启动前台服务
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The permission dialog is launched without waiting for its result, and
                    // conversion goes ahead in the same tap; the result callback is empty.
                    requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                ConvertForegroundService.start(context)
                val toQueue = picked.value.mapNotNull { f ->
                    val target = format[f.category] ?: return@mapNotNull null
                    // 去重：同源 + 同目标格式已在队列/执行中 → 跳过
                    if (activeTasks.any { it.sourceUri == f.uri.toString() && it.outputFormat == target }) {
                        // Example: if song.flac with target MP3 is already queued or running, it
                        // is skipped, while the same file with a different target is queued. The
                        // check uses the activeTasks captured at this composition. When nothing is
                        // picked, toQueue is empty and addTasksAndStart is still called with it,
                        // which is the resume path.
                        null
                    } else ConvertTask(
                        sourceUri = f.uri.toString(),
                        fileName = f.name,
                        category = f.category,
                        outputFormat = target,
                    )
                }
                TaskRepository.addTasksAndStart(context, toQueue)
                picked.value = emptyList()
                freeLimitHint.value = 0
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canStart,
        ) {
            // Mirrors canStart: the resume label is shown only when the button is enabled solely
            // because of queued tasks.
            val resumeOnly = picked.value.isEmpty() && queuedCount > 0
            Text(stringResource(if (resumeOnly) R.string.home_resume_convert else R.string.home_start_convert))
        }
        Spacer(Modifier.height(8.dp))
        // 本地转换提示
        Text(
            stringResource(R.string.home_hint_local),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            stringResource(R.string.home_running_hint),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // The banner counts queued and running tasks together.
        if (activeTasks.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Text(
                        stringResource(R.string.home_running_bar, activeTasks.size),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // ④ 进行中的转换任务（停止/重试/移除）
        if (activeTasks.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.home_empty_active),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Each active task gets cancel, retry and delete actions wired to TaskRepository by task
            // id. Only queued and running tasks are listed here, so export, share and open stay
            // empty lambdas; History offers them.
            activeTasks.forEach { task ->
                TaskItem(
                    task = task,
                    onCancel = { TaskRepository.cancelTask(context, task.id) },
                    onRetry = { TaskRepository.retryTask(context, task.id) },
                    onDelete = { TaskRepository.removeTask(context, task.id) },
                    onExport = {},
                    onShare = {},
                    onOpen = {},
                    onUpgrade = onOpenMember,
                )
            }
        }
    }
}

/**
 * An exhaustive when with no else branch, so adding a MediaCategory entry will not compile until
 * it gets a label here.
 */
private fun categoryLabelRes(category: MediaCategory): Int = when (category) {
    MediaCategory.VIDEO -> R.string.category_video
    MediaCategory.AUDIO -> R.string.category_audio
    MediaCategory.IMAGE -> R.string.category_image
}

/** 读取文档显示名（用于判断分类和展示）；读取失败时退回 URI 的最后一段。 */
private fun displayNameOf(context: Context, uri: Uri): String? {
    // Reads only the DISPLAY_NAME column of the first row. use closes the cursor, and runCatching
    // turns any query failure into null.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()
    // The fallback path segment can itself be null. The picker callback then drops that URI
    // without a toast.
    return name ?: uri.lastPathSegment
}
