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

/** Runs ffmpeg or ffprobe; returns its stdout. */
fun tool(vararg args: String): String {
    val p = ProcessBuilder(*args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = p.inputStream.bufferedReader().readText()
    assertEquals("${args.toList()} failed", 0, p.waitFor())
    return out
}

/** Makes [file] with ffmpeg from lavfi [sources]. */
fun lavfi(file: File, vararg sources: String, extra: List<String> = emptyList()): Uri {
    tool("ffmpeg", "-y", "-v", "error", *sources.flatMap { listOf("-f", "lavfi", "-i", it) }.toTypedArray(), *extra.toTypedArray(), file.path)
    return Uri.fromFile(file)
}

fun still(file: File, size: String) = lavfi(file, "testsrc=size=$size", extra = listOf("-frames:v", "1"))

/** An H.264 + AAC test clip of [seconds]. */
fun clip(file: File, seconds: Int, size: String = "1280x960") = lavfi(file, "testsrc=size=$size:rate=25:duration=$seconds",
    "sine=duration=$seconds", extra = listOf("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-shortest"))

/** A "codec_name,codec_type[,width,height],bit_rate" line per stream of [path]. */
fun probe(path: String) =
    tool("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name,width,height,bit_rate", "-of", "csv=p=0", path)

/** A task as Home's "start" builds it from a picked file. */
fun taskFor(uri: Uri, format: OutputFormat, name: String = uri.lastPathSegment!!) =
    ConvertTask(sourceUri = uri.toString(), fileName = name, category = FormatSpec.categoryOf(name)!!, outputFormat = format)

/** Polls the repository's list, handing each look to [each], until [ok] holds (bounded). */
fun awaitTasks(timeoutMs: Long = 60_000, each: (List<ConvertTask>) -> Unit = {}, ok: (List<ConvertTask>) -> Boolean): List<ConvertTask> {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        val now = TaskRepository.tasks.value.also(each)
        if (ok(now)) return now
        Thread.sleep(20)
    }
    fail("timed out; tasks: ${TaskRepository.tasks.value}")
    error("unreachable")
}

/** Waits until every task of [ids] has ended (SUCCESS, FAILED or CANCELED); by id. */
fun awaitDone(ids: Collection<String>, each: (List<ConvertTask>) -> Unit = {}) =
    awaitTasks(each = each) { l -> ids.all { id -> l.any { it.id == id && it.status >= TaskStatus.SUCCESS } } }.associateBy { it.id }

/** Membership for a test only (COMMON.md): no credential that verifies exists. */
@Suppress("UNCHECKED_CAST")
fun setVip(vip: Boolean) {
    val f = MemberStore::class.java.getDeclaredField("_state").apply { isAccessible = true }
    (f.get(MemberStore) as MutableStateFlow<MemberState>).value = MemberState(isVip = vip)
}

/** Closes and forgets the database, as a process death does; the next start opens the file again. */
fun closeDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
