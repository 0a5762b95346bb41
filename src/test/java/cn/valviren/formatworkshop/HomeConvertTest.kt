/*
 * Exercises Home's file selection and conversion in MainActivity under Robolectric, answering the
 * document picker through the shadow activity instead of a real picker. pick() is the shared step:
 * it taps the pick button, takes the pending ACTION_OPEN_DOCUMENT request, returns the URIs as
 * ClipData and idles Compose. The selection test uses URIs of files that need not exist, so only
 * their names matter there. The conversion tests create real media in filesDir/in, run it through
 * TaskRepository, and check task statuses, errors and output files.
 */
package cn.valviren.formatworkshop

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.convert.AppDatabase
import cn.valviren.formatworkshop.convert.ConvertError
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.convert.TaskEntity
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.convert.TaskStatus
import cn.valviren.formatworkshop.ui.ConsentPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Conversion from Home: the picker, the format chips, "start" and "resume". */
@RunWith(RobolectricTestRunner::class)
class HomeConvertTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val reset = AppReset()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()
    /**
     * Lazy, so the folder is created on first use, after the application context is available.
     */
    private val dir by lazy { File(app.filesDir, "in").apply { mkdirs() } }

    /**
     * Runs before each test so every launch skips the consent screen.
     */
    @Before
    fun agreed() = ConsentPrefs.setAgreed(app)

    /** Clicks "选择文件" and answers the document picker it starts with [uris]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, vararg uris: Uri) {
        // Scrolls first because the button can sit below the visible area once files are listed.
        rule.onNodeWithText("选择文件").performScrollTo().performClick()
        // Pending requests are pulled until one is ACTION_OPEN_DOCUMENT, and earlier ones are
        // discarded. If none is pending, the sequence ends and first() throws.
        scenario.onActivity { a ->
            val started = generateSequence { shadowOf(a).nextStartedActivityForResult }
                .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            // The first URI seeds the ClipData and the rest are added as items, so at least one
            // URI is required.
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        // Lets the screen take in the result before the caller asserts on it.
        rule.waitForIdle()
    }

    /**
     * Only builds URIs; the files are not created, so filtering by name and extension is all that
     * these URIs exercise.
     */
    private fun files(vararg names: String) = names.map { Uri.fromFile(File(dir, it)) }.toTypedArray()

    @Test
    fun pickingKeepsThreeSupportedFilesForFreeAndEnablesTheirFormats() {
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            rule.onNodeWithText("MP4").assertIsNotEnabled()
            // notes.txt is rejected with a toast and four files remain. The free limit then keeps
            // three, so d.jpg is dropped with the limit toast.
            pick(s, *files("notes.txt", "a.mp4", "b.wav", "c.png", "d.jpg"))
            assertTrue(ShadowToast.showedToast("不支持的文件类型：notes.txt"))
            assertTrue(ShadowToast.showedToast("免费版一次最多选 3 个文件，开通会员解除限制"))
            rule.onNodeWithText("已选 3 个文件").assertIsDisplayed()
            rule.onNodeWithText("d.jpg").assertDoesNotExist()
            // Each kept kind enables its formats: MP4 for the video, AAC for the WAV, WEBP for the
            // PNG.
            listOf("MP4", "AAC", "WEBP").forEach { rule.onNodeWithText(it).performScrollTo().assertIsEnabled() }
            // Index 1 is the second kept file, b.wav. Without any audio left, AAC becomes disabled
            // again.
            rule.onAllNodesWithContentDescription("移除文件")[1].performClick()
            rule.onNodeWithText("b.wav").assertDoesNotExist()
            rule.onNodeWithText("AAC").assertIsNotEnabled()
            // The limit notice is itself clickable and opens the member center; back is pressed
            // through the dispatcher.
            rule.onNodeWithText("免费版一次最多选 3 个文件，开通会员解除限制").performScrollTo().performClick()
            rule.onNodeWithText("会员中心").assertIsDisplayed()
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            pick(s, *files("a.mp4", "b.wav"))
            // Clearing returns to the empty state, with the formats and the start button disabled.
            rule.onNodeWithText("清空").performScrollTo().performClick()
            rule.onNodeWithText("还没有选择文件，点击下方按钮添加").assertIsDisplayed()
            rule.onNodeWithText("MP4").assertIsNotEnabled()
            rule.onNodeWithText("开始转换").assertIsNotEnabled()
        }
    }

    @Test
    fun userConvertsAPngAWavAndAnMp4AndSeesWhyARenamedTextFileFailed() {
        val png = still(File(dir, "photo.png"), "640x480")
        val wav = lavfi(File(dir, "tone.wav"), "sine=duration=2")
        val mp4 = clip(File(dir, "clip.mp4"), 2)
        // Text with an .mp4 extension passes selection but must fail during conversion with
        // FILE_CORRUPT.
        val fake = Uri.fromFile(File(dir, "fake.mp4").apply { writeText("only text, renamed to .mp4") })
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            pick(s, png, wav, mp4)
            rule.onNodeWithText("WEBP").performScrollTo().performClick()
            rule.onNodeWithText("AAC").performScrollTo().performClick()
            rule.onNodeWithText("开始转换").performScrollTo().performClick()
            // A second pick after starting forms a separate batch; all four tasks are awaited
            // together below.
            pick(s, fake)
            rule.onNodeWithText("开始转换").performScrollTo().performClick()
            val names = listOf("photo.png", "tone.wav", "clip.mp4", "fake.mp4")
            // Compares enum order, so any status declared at or after SUCCESS counts as finished.
            val done = awaitTasks { l -> l.map { it.fileName }.sorted() == names.sorted() && l.all { it.status >= TaskStatus.SUCCESS } }
                .associateBy { it.fileName }
            val outputs = File(app.getExternalFilesDir(null), "outputs")
            val probes = names.take(3).map { n ->
                val t = done.getValue(n)
                assertEquals("$t", TaskStatus.SUCCESS, t.status)
                // Every output must land directly in the external "outputs" folder.
                assertEquals(outputs, File(t.outputPath!!).parentFile)
                probe(t.outputPath!!)
            }
            // Robolectric's default (legacy) graphics have no WebP encoder and write PNG data;
            // under GraphicsMode NATIVE the same run gives "webp".
            assertTrue(probes[0], probes[0].matches(Regex("(webp|png),video,640,480,.*\\s*")))
            assertTrue(probes[1], probes[1].startsWith("aac,audio"))
            assertTrue(probes[2], probes[2].startsWith("h264,video,960,720"))
            assertEquals(ConvertError.FILE_CORRUPT, done.getValue("fake.mp4").error)

            rule.onNodeWithText("历史").performClick()
            // The history list composes rows lazily, so it is scrolled until the failed row
            // exists.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("失败 · 文件已损坏或无法解析"))
            rule.onNodeWithText("失败 · 文件已损坏或无法解析").assertIsDisplayed()
        }
    }

    @Test
    fun restartKeepsTasksRequeuesTheRunningOneAndResumeFinishesIt() {
        val wav = lavfi(File(dir, "tone.wav"), "sine=duration=1")
        // Both tasks use the same WAV file; only the running one, at 40%, needs work after the
        // restart.
        val running = taskFor(wav, OutputFormat.MP3).copy(status = TaskStatus.RUNNING, progress = 40)
        val finished = taskFor(wav, OutputFormat.AAC).copy(status = TaskStatus.SUCCESS, progress = 100)
        runBlocking { AppDatabase.get(app).taskDao().insertAll(listOf(running, finished).map(TaskEntity::from)) }
        // once the list has them (no query left running), the process dies; the next start runs
        // FwApplication.onCreate's TaskRepository.init again
        awaitTasks { l -> l.map { it.id }.toSet() == setOf(running.id, finished.id) }
        closeDatabase()
        TaskRepository.init(app)
        // After init, the RUNNING task must read QUEUED and the SUCCESS task must stay unchanged.
        awaitTasks { l -> l.map { it.id to it.status }.toSet() == setOf(running.id to TaskStatus.QUEUED, finished.id to TaskStatus.SUCCESS) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The resume button must start the requeued task and carry it to SUCCESS.
            rule.onNodeWithText("继续转换").performScrollTo().performClick()
            awaitDone(listOf(running.id)).getValue(running.id).let { assertEquals("$it", TaskStatus.SUCCESS, it.status) }
        }
    }
}
