package cn.valviren.formatworkshop

import android.net.Uri
import cn.valviren.formatworkshop.convert.AppDatabase
import cn.valviren.formatworkshop.convert.ConvertTask
import cn.valviren.formatworkshop.convert.FormatSpec
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.convert.TaskStatus
import cn.valviren.formatworkshop.member.MemberState
import cn.valviren.formatworkshop.member.MemberStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.fail

/** Runs /usr/bin/ffmpeg (to make inputs) or ffprobe (to read outputs); returns its stdout. */
fun tool(vararg args: String): String {
    val p = ProcessBuilder(*args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = p.inputStream.bufferedReader().readText()
    assertEquals("${args.toList()} failed", 0, p.waitFor())
    return out
}

/** Makes [file] with ffmpeg from lavfi sources, e.g. lavfi(f, "testsrc=size=320x240:duration=2"). */
fun lavfi(file: File, vararg sources: String, extra: List<String> = emptyList()): Uri {
    tool("ffmpeg", "-y", "-v", "error", *sources.flatMap { listOf("-f", "lavfi", "-i", it) }.toTypedArray(),
        *extra.toTypedArray(), file.path)
    return Uri.fromFile(file)
}

/** A "codec_name,codec_type[,width,height][,bit_rate]" line per stream of [path]. */
fun probe(path: String): String =
    tool("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name,width,height,bit_rate", "-of", "csv=p=0", path)

/** A task as Home builds it from a picked file. */
fun taskFor(uri: Uri, format: OutputFormat, name: String = uri.lastPathSegment!!) =
    ConvertTask(sourceUri = uri.toString(), fileName = name, category = FormatSpec.categoryOf(name)!!, outputFormat = format)

/** Polls the repository's list until [ok] holds (bounded), calling [each] on every look. */
fun awaitTasks(timeoutMs: Long = 60_000, each: (List<ConvertTask>) -> Unit = {}, ok: (List<ConvertTask>) -> Boolean): List<ConvertTask> {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        val now = TaskRepository.tasks.value
        each(now)
        if (ok(now)) return now
        Thread.sleep(20)
    }
    fail("timed out; tasks: ${TaskRepository.tasks.value}")
    error("unreachable")
}

fun awaitDone(ids: Collection<String>, timeoutMs: Long = 60_000, each: (List<ConvertTask>) -> Unit = {}) =
    awaitTasks(timeoutMs, each) { l -> ids.all { id -> l.any { it.id == id && it.status >= TaskStatus.SUCCESS } } }
        .associateBy { it.id }

/** Membership for a test only (see COMMON.md): no credential exists that verifies. */
@Suppress("UNCHECKED_CAST")
fun setVip(vip: Boolean) {
    val f = MemberStore::class.java.getDeclaredField("_state").apply { isAccessible = true }
    (f.get(MemberStore) as MutableStateFlow<MemberState>).value = MemberState(isVip = vip)
}

/** Closes the database as a process death would and forgets it; the next start opens the file again. */
fun closeDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
