/*
 * Drives MainActivity's History screen under Robolectric with tasks written straight into the task
 * DAO, then checks the rows, the buttons, and the intents and files that each action produces.
 * openHistory is the shared entry point. It records consent, launches the activity, inserts the
 * tasks, taps the History tab and waits until TaskRepository.tasks holds exactly that many tasks,
 * so a test passes all its tasks in one call. finished() writes a real output file, so size,
 * share, open, delete and export have a file to act on. The export tests point TestDocsProvider at
 * a fresh temporary folder and read the saved document back from it.
 */
package cn.valviren.formatworkshop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.convert.AppDatabase
import cn.valviren.formatworkshop.convert.ConvertError
import cn.valviren.formatworkshop.convert.ConvertTask
import cn.valviren.formatworkshop.convert.MediaCategory
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.convert.TaskEntity
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.convert.TaskStatus
import cn.valviren.formatworkshop.platform.AppPrefs
import cn.valviren.formatworkshop.ui.ConsentPrefs
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** History's list and actions, export into the chosen folder, auto export. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// tall enough that the LazyColumn composes every row (scrolling under this dispatcher does not settle)
@Config(qualifiers = "w360dp-h1400dp")
class HistoryTest {
    // The default UnconfinedTestDispatcher would resume History's export coroutine on the IO thread, where
    // its Toast finds no Looper; a device (and this dispatcher) resumes it on the main thread.
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val reset = AppReset()

    /**
     * Gives each export test its own empty folder for TestDocsProvider, so docs.list() starts at
     * zero.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()
    /**
     * This is a getter, not a stored value, so every access asks AppDatabase.get again.
     */
    private val dao get() = AppDatabase.get(app).taskDao()

    /**
     * Every task built here shares createdAt 1_700_000_000_000L, so they all show the same
     * creation stamp. The category is taken from the format, so the two always agree.
     */
    private fun task(name: String, status: TaskStatus, format: OutputFormat = OutputFormat.MP4) = ConvertTask(
        sourceUri = "file:///sdcard/$name", fileName = name, status = status,
        category = format.category, outputFormat = format, createdAt = 1_700_000_000_000L,
    )

    /** A SUCCESS task whose output lies in the app's outputs folder, as the engines leave it. */
    private fun finished(): ConvertTask {
        // The file lands in getExternalFilesDir(null)/outputs, which is the folder behind the
        // FileProvider path "outputs/…" that the share and open intents must carry.
        val out = File(app.getExternalFilesDir(null), "outputs/photo_JPG_abc123.jpg")
        out.parentFile!!.mkdirs()
        // 1536 bytes is 1.5 KB, and the row is expected to read "2 KB", so the display rounds 1.5
        // up.
        out.writeBytes(ByteArray(1536) { it.toByte() })
        // A fixed modification time, distinct from createdAt, makes the output's time in the row
        // predictable.
        out.setLastModified(1_710_000_000_000L)
        // the newest task, so it heads the list
        return task("photo.png", TaskStatus.SUCCESS, OutputFormat.JPG).copy(outputPath = out.path, createdAt = 1_800_000_000_000L)
    }

    /**
     * Uses the default locale and time zone, so the expected text matches the list wherever the
     * test runs.
     */
    private fun stamp(t: Long) = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(t))

    /**
     * Consent is set before launch so the activity opens on the main screen. With no tasks, the
     * wait passes at once.
     */
    private fun openHistory(vararg tasks: ConvertTask): ActivityScenario<MainActivity> {
        ConsentPrefs.setAgreed(app)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        runBlocking { dao.insertAll(tasks.map { TaskEntity.from(it) }) }
        rule.onNodeWithText("历史").performClick()
        // Rows are asserted only after the repository's flow has seen every inserted task, since
        // insertion runs outside Compose's idling.
        rule.waitUntil(5_000) { TaskRepository.tasks.value.size == tasks.size }
        return scenario
    }

    /**
     * Counts the nodes carrying a label that repeats across rows.
     */
    private fun count(text: String) = rule.onAllNodesWithTextCount(text)

    @Test
    fun historyListsEveryTaskWithStatusSizeTimeAndActions() {
        val done = finished()
        openHistory(
            done, task("a.mp4", TaskStatus.QUEUED), task("b.mp4", TaskStatus.RUNNING).copy(progress = 40),
            task("c.mp4", TaskStatus.FAILED).copy(error = ConvertError.FREE_DURATION_LIMIT),
            task("d.mp3", TaskStatus.CANCELED, OutputFormat.MP3),
        ).use { scenario ->
            rule.onNodeWithText("产物 2 KB · ${stamp(1_710_000_000_000L)}").assertIsDisplayed()
            // Four of the five tasks keep task()'s createdAt; finished() overrides its own with
            // 1_800_000_000_000L, so the count is 4, not 5.
            assertEquals(4, count("创建于 ${stamp(1_700_000_000_000L)}"))
            // Matched as a substring because the failed status is followed by its error text and
            // the running one by its progress, 40% here.
            listOf("已完成", "排队中", "转换中 40%", "失败 · ", "已取消").forEach {
                rule.onNodeWithText(it, substring = true).assertIsDisplayed()
            }
            // Cancel is expected on the queued and running rows, and retry on two rows. Export,
            // share and open each appear once, and only one task has an output.
            assertEquals(listOf(2, 2, 3, 1, 1, 1), listOf("取消", "重试", "删除", "导出", "分享", "打开").map(::count))

            // Both share and open must hand over this content URI rather than the file path.
            val uri = Uri.parse("content://cn.valviren.formatworkshop.fileprovider/outputs/photo_JPG_abc123.jpg")
            rule.onNodeWithText("分享").performClick()
            scenario.onActivity { a ->
                val chooser = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                assertEquals("image/jpeg", send.type)
                assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
                // Without the read grant, the receiving app could not open the content URI.
                assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }
            rule.onNodeWithText("打开").performClick()
            scenario.onActivity { a ->
                val view = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals(uri, view.data)
                assertEquals("image/jpeg", view.type)
                assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }

            // the duration-limit failure offers membership; cancel and delete reach the repository
            rule.onNodeWithText("开通会员，解除时长限制").performClick()
            rule.onNodeWithText("会员中心").assertIsDisplayed()
            rule.onNodeWithText("返回").performClick()
            // Either of the two cancel buttons works. The one with an existing CANCELED task makes
            // two canceled tasks afterwards.
            rule.onAllNodesWithText("取消")[0].performClick()
            rule.waitUntil(5_000) { TaskRepository.tasks.value.count { it.status == TaskStatus.CANCELED } == 2 }
            // The finished task heads the list, so the first delete button is its own; deleting it
            // must also remove its output file.
            rule.onAllNodesWithText("删除")[0].performClick()
            rule.waitUntil(5_000) { TaskRepository.tasks.value.none { it.id == done.id } }
            assertFalse(File(done.outputPath!!).exists())
        }
    }

    @Test
    fun exportAsksForAFolderFirstThenWritesIntoTheChosenOne() {
        val docs = TestDocsProvider.install(tmp.newFolder())
        val done = finished()
        openHistory(done).use { scenario ->
            rule.onNodeWithText("导出").performClick()
            scenario.onActivity { a ->
                val request = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
                shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(TestDocsProvider.TREE))
            }
            // The test waits for both the file and the toast, because the toast follows the copy
            // and is resumed on the main thread.
            rule.waitUntil(5_000) { docs.list()!!.size == 1 && ShadowToast.getTextOfLatestToast() != null }
            val saved = docs.listFiles()!!.single()
            // The name comes from the source name "photo.png", not the output name: the stem
            // "photo", then 8 digits, underscore, 6 digits, and the output's ".jpg".
            assertTrue(saved.name, saved.name.matches(Regex("photo_\\d{8}_\\d{6}\\.jpg")))
            assertArrayEquals(File(done.outputPath!!).readBytes(), saved.readBytes())
            // The provider must be asked exactly once, with the JPEG MIME type and the final name.
            assertEquals(listOf("image/jpeg" to saved.name), TestDocsProvider.created)
            assertEquals("已导出：${saved.name}", ShadowToast.getTextOfLatestToast())

            // the chosen folder is now the output folder: the next export goes straight into it
            assertEquals(TestDocsProvider.TREE.toString(), AppPrefs.exportTreeUri.value)
            // Deleting the saved file lets the second export be detected by the folder holding one
            // file again.
            saved.delete()
            rule.onNodeWithText("导出").performClick()
            rule.waitUntil(5_000) { docs.list()!!.size == 1 }
            // The stored tree is reused, so no second folder request may be pending.
            scenario.onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
        }
    }

    @Test
    fun emptyHistoryLeadsBackToHome() {
        // With no tasks, the empty state shows, and its pick button leads back to Home's selection
        // list.
        openHistory().use {
            rule.onNodeWithText("还没有转换记录").assertIsDisplayed()
            rule.onNodeWithText("选择文件").performClick()
            rule.onNodeWithText("已选文件").assertIsDisplayed()
        }
    }

    @Test
    fun finishedConversionIsExportedAutomaticallyOnlyWhenAFolderIsSet() {
        val docs = TestDocsProvider.install(tmp.newFolder())
        // A real 64x48 PNG, so the conversion engine has an image it can decode.
        val png = tmp.newFile("pic.png").apply { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", this) }
        // Runs one real conversion and polls the DAO every 50 ms for up to 10 s. Status is stored
        // as an ordinal, so it is compared with SUCCESS.ordinal. A task that fails never reaches
        // SUCCESS and ends in the "conversion unfinished" assertion.
        fun convert(): ConvertTask {
            val t = ConvertTask(sourceUri = Uri.fromFile(png).toString(), fileName = "pic.png",
                category = MediaCategory.IMAGE, outputFormat = OutputFormat.JPG)
            TaskRepository.addTasksAndStart(app, listOf(t))
            val deadline = System.currentTimeMillis() + 10_000
            while (runBlocking { dao.getById(t.id) }?.status != TaskStatus.SUCCESS.ordinal) {
                assertTrue("conversion unfinished", System.currentTimeMillis() < deadline)
                Thread.sleep(50)
            }
            return runBlocking { dao.getById(t.id)!!.toDomain() }
        }
        convert()
        // With no folder set, a finished conversion exports nothing.
        assertEquals(0, docs.list()!!.size)

        AppPrefs.setExportTreeUri(app, TestDocsProvider.TREE.toString())
        val out = File(convert().outputPath!!)
        // Nothing waits here, so the copy is expected to exist by the time the task reads SUCCESS.
        // Its name derives from "pic.png".
        val saved = docs.listFiles()!!.single()
        assertTrue(saved.name, saved.name.matches(Regex("pic_\\d{8}_\\d{6}\\.jpg")))
        assertArrayEquals(out.readBytes(), saved.readBytes())
    }
}
