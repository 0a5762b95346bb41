/*
 * Robolectric tests that run real conversions end to end. Inputs are generated with ffmpeg under
 * filesDir/in, queued through TaskRepository.addTasksAndStart, polled until each has ended, and
 * the outputs checked with ffprobe. The tests pin down the free tier (one task at a time, large
 * images halved, video capped at 720 lines, long or bad sources failed) against members (three at
 * once, sizes kept), and cancel, retry and remove with their effect on slots and files. Membership
 * is forced with setVip and put back to free after each test.
 */
package cn.valviren.formatworkshop

import android.content.ComponentCallbacks2
import android.content.ContentProvider
import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.convert.ConvertError
import cn.valviren.formatworkshop.convert.ConvertTask
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.convert.TaskStatus
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Conversions through TaskRepository.addTasksAndStart, the call Home's "start" makes. */
@RunWith(RobolectricTestRunner::class)
class ConversionTest {
    @get:Rule
    val reset = AppReset()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()
    /**
     * Created on first use, under the current test's data folder.
     */
    private val dir by lazy { File(app.filesDir, "in").apply { mkdirs() } }

    /**
     * setVip writes MemberStore's singleton state, which outlives the test, so a member test would
     * otherwise leave the next test running as a member.
     */
    @After
    fun backToFree() = setVip(false)

    /**
     * Starts the tasks as Home does and blocks until all have ended, returning them by id; each
     * sees every polled list, which the tests use for running counts and progress.
     */
    private fun run(vararg tasks: ConvertTask, each: (List<ConvertTask>) -> Unit = {}): Map<String, ConvertTask> {
        TaskRepository.addTasksAndStart(app, tasks.toList())
        return awaitDone(tasks.map { it.id }, each = each)
    }

    @Test
    fun freeImagesBecomeRealJpgAndPngHalvedTowards1920() {
        // The 4000x3000 source is expected back at exactly half, 2000x1500, in both formats.
        val png = still(File(dir, "big.png"), "4000x3000")
        val jpg = taskFor(png, OutputFormat.JPG)
        val out = taskFor(png, OutputFormat.PNG)
        val done = run(jpg, out)
        // ffprobe reports a JPEG as mjpeg; both outputs must land directly in the external outputs
        // folder.
        for ((t, codec) in listOf(jpg to "mjpeg", out to "png")) {
            val path = done.getValue(t.id).outputPath!!
            assertEquals(TaskStatus.SUCCESS, done.getValue(t.id).status)
            assertEquals(File(app.getExternalFilesDir(null), "outputs"), File(path).parentFile)
            assertTrue(probe(path).startsWith("$codec,video,2000,1500,"))
        }
    }

    @Test
    fun freeAudioAndVideoGoThroughTheNativeCoreOneAtATimeCappedAt720p() {
        val wav = lavfi(File(dir, "tone.wav"), "sine=duration=3")
        val tasks = arrayOf(taskFor(wav, OutputFormat.MP3), taskFor(wav, OutputFormat.AAC), taskFor(clip(File(dir, "clip.mp4"), 4), OutputFormat.MP4))
        // Highest number of RUNNING tasks seen in any one poll; a final 1 means no two tasks ever
        // overlapped.
        var maxRunning = 0
        // Progress of running tasks; one value strictly between 0 and 100 shows updates arrive
        // mid-conversion, not only at start and end.
        val progress = mutableSetOf<Int>()
        val done = run(*tasks, each = { l ->
            maxRunning = maxOf(maxRunning, l.count { it.status == TaskStatus.RUNNING })
            l.filter { it.status == TaskStatus.RUNNING }.forEach { progress += it.progress }
        })
        assertEquals(1, maxRunning)
        assertTrue("progress seen: $progress", progress.any { it in 1..99 })
        val (mp3, aac, mp4) = tasks.map { t -> done.getValue(t.id).also { assertEquals(TaskStatus.SUCCESS, it.status) }.outputPath!!.let(::probe) }
        assertEquals("mp3,audio,128000", mp3.trim())
        assertTrue(aac.startsWith("aac,audio"))
        // The 1280x960 clip is expected at 960x720, its height capped at 720 with the 4:3 ratio
        // kept, and the AAC line shows the audio track survived.
        assertTrue(mp4, mp4.startsWith("h264,video,960,720,") && mp4.contains("\naac,audio,"))
    }

    @Test
    fun membersRunThreeAtOnceWithoutCaps() {
        setVip(true)
        val png = still(File(dir, "big.png"), "4000x3000")
        // Four tasks against three member slots, so a maximum of exactly 3 also shows the fourth
        // had to wait.
        val tasks = (1..3).map { taskFor(clip(File(dir, "clip$it.mp4"), 4), OutputFormat.MP4) } + taskFor(png, OutputFormat.PNG)
        var maxRunning = 0
        val done = run(*tasks.toTypedArray(), each = { l -> maxRunning = maxOf(maxRunning, l.count { it.status == TaskStatus.RUNNING }) })
        assertEquals(3, maxRunning)
        // Member outputs keep the clip's 1280x960 and the image's full 4000x3000.
        assertTrue(probe(done.getValue(tasks[0].id).outputPath!!).startsWith("h264,video,1280,960"))
        assertTrue(probe(done.getValue(tasks[3].id).outputPath!!).startsWith("png,video,4000,3000,"))
    }

    /** Refuses to hand its file out, as a document whose grant was revoked does. */
    class RevokedProvider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw SecurityException("grant revoked")
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    @Suppress("DEPRECATION") // the levels MemoryGuard reads
    fun guardsFailLongFreeVideosLowMemoryAndBadSources() {
        // Under TRIM_MEMORY_RUNNING_LOW even a 1 s tone must fail with OUT_OF_MEMORY; the finally
        // lowers the pressure again so the sources below run their own checks.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        try {
            assertEquals(ConvertError.OUT_OF_MEMORY, run(taskFor(lavfi(File(dir, "tone.wav"), "sine=duration=1"), OutputFormat.MP3)).values.single().error)
        } finally {
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        }
        fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(dir, name).apply { writeBytes(bytes) })
        val iso = byteArrayOf(0, 0, 0, 16) + "ftypisom\u0000\u0000\u0002\u0000".toByteArray()
        // long.mp4 holds only the bytes of iso; its duration comes from the shadow retriever's
        // 95000 ms, which the free tier is expected to refuse.
        val long = file("long.mp4", iso)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, long), MediaMetadataRetriever.METADATA_KEY_DURATION, "95000")
        Robolectric.setupContentProvider(RevokedProvider::class.java, "fw.revoked")
        // Each source is built to trip one check: a PNG renamed to .mp4, an empty file, renamed
        // text, iso followed by a pssh box, and a revoked grant.
        val expected = mapOf(
            taskFor(long, OutputFormat.MP4) to ConvertError.FREE_DURATION_LIMIT,
            taskFor(file("photo.mp4", File(still(File(dir, "p.png"), "64x64").path!!).readBytes()), OutputFormat.MP4) to ConvertError.UNSUPPORTED_FORMAT,
            taskFor(file("empty.wav", ByteArray(0)), OutputFormat.AAC) to ConvertError.FILE_CORRUPT,
            taskFor(file("notes.mp4", "just some text, renamed".toByteArray()), OutputFormat.MP4) to ConvertError.FILE_CORRUPT,
            taskFor(file("drm.mp4", iso + byteArrayOf(0, 0, 0, 32) + "moov\u0000\u0000\u0000\u0018pssh".toByteArray()), OutputFormat.MP4) to ConvertError.DRM_PROTECTED,
            taskFor(Uri.parse("content://fw.revoked/song.wav"), OutputFormat.MP3) to ConvertError.PERMISSION_LOST,
        )
        val done = run(*expected.keys.toTypedArray())
        // Compared as ordered (fileName, error) lists, so a mismatch names the file that failed
        // the wrong way.
        assertEquals(expected.map { (t, e) -> t.fileName to e }, expected.keys.map { t -> t.fileName to done.getValue(t.id).error })
        // Failed tasks must also leave no outputPath behind.
        assertTrue(done.values.all { it.status == TaskStatus.FAILED && it.outputPath == null })
    }

    /** A 10 s clip under conversion, with a 1 s tone queued behind it in the free tier's one slot. */
    private fun longConvertingWithWavQueued(): Pair<ConvertTask, ConvertTask> {
        val long = taskFor(clip(File(dir, "long.mp4"), 10, "1280x720"), OutputFormat.MP4)
        val wav = taskFor(lavfi(File(dir, "tone.wav"), "sine=duration=1"), OutputFormat.MP3)
        TaskRepository.addTasksAndStart(app, listOf(long, wav))
        // Waits for real progress so the following cancel or remove lands mid-conversion, not
        // before the task has started.
        awaitTasks { l -> l.any { it.id == long.id && it.progress in 1..99 } }
        return long to wav
    }

    @Test
    fun cancelRetryRemove() {
        val (long, wav) = longConvertingWithWavQueued()
        // Canceling keeps the task listed as CANCELED, which is what lets retryTask bring it back
        // below.
        TaskRepository.cancelTask(app, long.id)
        // the freed slot goes to the next queued task
        val done = awaitDone(listOf(long.id, wav.id))
        assertEquals(TaskStatus.CANCELED, done.getValue(long.id).status)
        // No partial output named after the canceled source may remain in the outputs folder.
        assertTrue(File(app.getExternalFilesDir(null), "outputs").list()!!.none { it.startsWith("long") })
        val out = File(done.getValue(wav.id).outputPath!!)
        assertTrue(out.isFile)
        // Removal also deletes the produced file, checked only once the task has left the list.
        TaskRepository.removeTask(app, wav.id)
        awaitTasks { l -> l.none { it.id == wav.id } }
        assertFalse(out.exists())

        // The retry keeps the same id, so the CANCELED task must pass through RUNNING again and
        // end in SUCCESS with a non-empty file.
        TaskRepository.retryTask(app, long.id)
        awaitTasks { l -> l.any { it.id == long.id && it.status == TaskStatus.RUNNING } }
        val retried = awaitDone(listOf(long.id)).getValue(long.id)
        assertEquals(TaskStatus.SUCCESS, retried.status)
        assertTrue(File(retried.outputPath!!).length() > 0)
    }

    @Test
    fun removingARunningTaskHandsItsSlotOnAndLeavesNoCopyBehind() {
        val (long, wav) = longConvertingWithWavQueued()
        // Removing instead of canceling: the task leaves the list, and its slot must still go to
        // the queued tone.
        TaskRepository.removeTask(app, long.id)
        assertEquals(TaskStatus.SUCCESS, awaitDone(listOf(wav.id)).getValue(wav.id).status)
        // src_ plus the id in cacheDir is the task's copy of its source; it is awaited because its
        // deletion may come after the list update.
        awaitTasks { !File(app.cacheDir, "src_${long.id}").exists() }
        assertTrue(File(app.getExternalFilesDir(null), "outputs").list()!!.none { it.startsWith("long") })
    }
}
