/*
 * Robolectric UI tests that launch MainActivity and drive it through the Compose test rule. A
 * fresh install must pass the consent screen, an agreed install lands straight on Home, and the
 * tabs, a pushed settings screen and the history badge must behave. Where Home should come first,
 * consent is stored in ConsentPrefs before launch. Each test starts from AppReset's cleared
 * database and FileProvider cache.
 */
package cn.valviren.formatworkshop

import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.convert.AppDatabase
import cn.valviren.formatworkshop.convert.ConvertTask
import cn.valviren.formatworkshop.convert.MediaCategory
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.convert.TaskEntity
import cn.valviren.formatworkshop.convert.TaskStatus
import cn.valviren.formatworkshop.ui.ConsentPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** First-run consent, then the tabs, pushed detail screens and system back. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty rule starts no activity itself, so each test can seed preferences before launching
     * MainActivity through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val reset = AppReset()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Going through the dispatcher runs the registered back callbacks as a real back press would;
     * waitForIdle lets recomposition settle so the next assertion sees the popped screen.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun freshInstallAsksConsentOpensAgreementsAndEntersHome() {
        // use closes the scenario when the block ends, finishing the activity before AppReset
        // clears the singletons.
        launch().use { scenario ->
            rule.onNodeWithText("同意并进入").assertIsDisplayed()
            // Tapping the bracketed link opens the agreement screen, whose title is the same name
            // without brackets.
            rule.onNodeWithText("《隐私政策》").performClick()
            rule.onNodeWithText("隐私政策").assertIsDisplayed()
            scenario.onActivity {
                // single() fails unless exactly one WebView is in the window, so the agreement
                // page must be the one showing.
                val web = it.window.decorView.findViewsOf(WebView::class.java).single()
                assertEquals("https://docs.example/agreement/privacy.html", shadowOf(web).lastLoadedUrl)
            }
            // Coming back from the agreement must not count as agreeing; only the button below
            // stores consent.
            back(scenario)
            assertFalse(ConsentPrefs.isAgreed(app))
            rule.onNodeWithText("同意并进入").performClick()
            rule.onNodeWithText("选择文件").assertIsDisplayed()
            assertTrue(ConsentPrefs.isAgreed(app))
        }
    }

    @Test
    fun laterStartSkipsConsent() {
        // Stored before launch, so the very first composition already reads the agreed state and
        // skips the consent screen.
        ConsentPrefs.setAgreed(app)
        launch().use {
            rule.onNodeWithText("选择文件").assertIsDisplayed()
            rule.onNodeWithText("同意并进入").assertDoesNotExist()
        }
    }

    @Test
    fun tabsSwitchDetailScreensPopAndHistoryBadgeCountsActiveTasks() {
        ConsentPrefs.setAgreed(app)
        launch().use { scenario ->
            rule.onNodeWithText("历史").performClick()
            rule.onNodeWithText("还没有转换记录").assertIsDisplayed()
            rule.onNodeWithText("设置").performClick()
            rule.onNodeWithText("开源许可").performScrollTo().performClick()
            rule.onNodeWithText("返回").assertIsDisplayed()
            back(scenario)
            rule.onNodeWithText("显示模式").assertIsDisplayed()
            rule.onNodeWithText("首页").performClick()
            rule.onNodeWithText("选择文件").assertIsDisplayed()

            // With b RUNNING and c SUCCESS, the expected badge of 2 means the first task, left at
            // ConvertTask's default status, counts as active and the finished one does not.
            val queued = ConvertTask(sourceUri = "file:///a.mp4", fileName = "a.mp4",
                category = MediaCategory.VIDEO, outputFormat = OutputFormat.MP4)
            // copy gives the other two tasks their own ids, b and c, so all three are separate
            // rows.
            val running = queued.copy(id = "b", status = TaskStatus.RUNNING)
            val done = queued.copy(id = "c", status = TaskStatus.SUCCESS)
            // Rows are written straight through the DAO rather than TaskRepository; the badge is
            // expected to pick them up from the database within the 5 s wait below.
            runBlocking { AppDatabase.get(app).taskDao().insertAll(listOf(queued, running, done).map { TaskEntity.from(it) }) }
            // the badge sits under BadgedBox's cleared semantics, so the unmerged tree shows it
            rule.waitUntil(5_000) { rule.onAllNodesWithText("2", useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        }
    }
}
