/*
 * Drives MainActivity's Settings screen under Robolectric, with each test launching its own
 * activity through openSettings and closing it with use. openSettings records consent before the
 * launch, then taps the Settings tab (设置). The tests read the theme through the text color that
 * layout resolved, answer the folder picker through Robolectric's activity shadow, compare the
 * default uncaught-exception handler before and after the crash switch, and open each info row and
 * then leave it with the back control (返回).
 */
package cn.valviren.formatworkshop

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.platform.AppPrefs
import cn.valviren.formatworkshop.platform.CrashReportPrefs
import cn.valviren.formatworkshop.ui.ConsentPrefs
import cn.valviren.formatworkshop.ui.theme.OnBackgroundDark
import cn.valviren.formatworkshop.ui.theme.OnBackgroundLight
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings' rows and the info screens they open. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule launches nothing itself, so it attaches to whichever activity ActivityScenario
     * starts within a test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val reset = AppReset()

    /**
     * Backs the document provider in the folder test and is deleted after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()

    /**
     * The caller owns the returned scenario and must close it, as every test does with use.
     */
    private fun openSettings(): ActivityScenario<MainActivity> {
        ConsentPrefs.setAgreed(app)
        return ActivityScenario.launch(MainActivity::class.java).also { rule.onNodeWithText("设置").performClick() }
    }

    /** The color FwApp's theme gives a plain text (onBackground), as laid out. */
    private fun textColor(text: String): Color {
        // GetTextLayoutResult fills the list with the node's laid-out text, and single() fails
        // unless exactly one layout comes back.
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).fetchSemanticsNode().config.getOrNull(SemanticsActions.GetTextLayoutResult)!!.action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    /**
     * Covers the theme switching live and the stored choice being read again on a later start.
     */
    @Test
    fun darkModeTurnsTheThemeDarkAndIsKeptOnTheNextStart() {
        openSettings().use {
            assertEquals(OnBackgroundLight, textColor("显示模式"))
            rule.onNodeWithText("深色").performClick()
            rule.onNodeWithText("深色").assertIsSelected()
            assertEquals(OnBackgroundDark, textColor("显示模式"))
        }
        // a new process starts from the default; FwApplication.onCreate's AppPrefs.init reads the kept choice
        @Suppress("UNCHECKED_CAST")
        (AppPrefs::class.java.getDeclaredField("_displayMode").apply { isAccessible = true }.get(null) as MutableStateFlow<Int>)
            .value = AppPrefs.MODE_SYSTEM
        // The reflection above sets the in-memory flow back to MODE_SYSTEM, so the assertion that
        // follows passes only if init reads the stored dark choice.
        AppPrefs.init(app)
        assertEquals(AppPrefs.MODE_DARK, AppPrefs.displayMode.value)
        openSettings().use {
            rule.onNodeWithText("深色").assertIsSelected()
            assertEquals(OnBackgroundDark, textColor("显示模式"))
            // Switching back to light checks that the color changes at once, without a restart.
            rule.onNodeWithText("浅色").performClick()
            assertEquals(OnBackgroundLight, textColor("显示模式"))
        }
    }

    @Test
    fun outputFolderIsChosenAndCleared() {
        // Serves TREE and FOLDER_NAME from a fresh temporary folder.
        TestDocsProvider.install(tmp.newFolder())
        openSettings().use { scenario ->
            rule.onNodeWithText("未设置").assertIsDisplayed()
            rule.onNodeWithText("选择文件夹").performClick()
            scenario.onActivity { a ->
                val request = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
                // Answers the picker with RESULT_OK and TREE as the data, as if a folder had been
                // chosen.
                shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(TestDocsProvider.TREE))
            }
            rule.onNodeWithText(TestDocsProvider.FOLDER_NAME).assertIsDisplayed()
            assertEquals(TestDocsProvider.TREE.toString(), AppPrefs.exportTreeUri.value)
            // Exactly one persisted permission must exist, and it must be for the chosen tree.
            assertEquals(listOf(TestDocsProvider.TREE), app.contentResolver.persistedUriPermissions.map { it.uri })

            rule.onNodeWithText("清除").performClick()
            rule.onNodeWithText("未设置").assertIsDisplayed()
            // Clearing both shows the unset label (未设置) and sets the stored URI to null.
            assertNull(AppPrefs.exportTreeUri.value)
        }
    }

    @Test
    fun crashReportSwitchInstallsAndRemovesTheHandler() {
        // Read before launch, so the handler the switch installs can be told apart from the
        // original.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        openSettings().use {
            // onNode needs exactly one toggleable node on the screen, so a second switch here
            // would make it fail.
            val switch = rule.onNode(isToggleable())
            switch.assertIsOff().performClick().assertIsOn()
            assertTrue(CrashReportPrefs.isEnabled(app))
            assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler())
            switch.performClick().assertIsOff()
            assertFalse(CrashReportPrefs.isEnabled(app))
            // Turning the switch off must put back the same handler object that was there before,
            // not a new one.
            assertSame(before, Thread.getDefaultUncaughtExceptionHandler())
        }
    }

    @Test
    fun eachEntryOpensItsScreen() {
        openSettings().use { scenario ->
            fun open(row: String, shows: String, substring: Boolean = false) {
                // Scrolls first because lower rows can lie off screen, and performClick needs the
                // node visible.
                rule.onNodeWithText(row).performScrollTo().performClick()
                rule.onNodeWithText(shows, substring = substring).assertExists()
            }
            fun back() = rule.onNodeWithText("返回").performClick()
            // onActivity runs the block at once on the main thread, so url is set before it
            // returns; the WebView must be the only one in the tree.
            fun webUrl(): String? {
                var url: String? = null
                scenario.onActivity { url = shadowOf(it.window.decorView.findViewsOf(WebView::class.java).single()).lastLoadedUrl }
                return url
            }
            open("会员中心", "永久会员"); back()
            open("恢复购买", "可在此恢复会员权益", substring = true); back()
            open("检查更新", "检查是否有新版本", substring = true); back()
            open("联系客服", "帮助与客服")
            rule.onNodeWithText("在线客服暂未开通，敬请谅解").assertIsDisplayed(); back()
            // The whole LGPL text from assets must appear as one text node.
            val lgpl = app.assets.open("lgpl-2.1.txt").bufferedReader().use { it.readText() }
            open("开源许可", "GNU LESSER GENERAL PUBLIC LICENSE", substring = true)
            rule.onNodeWithText(lgpl).assertExists(); back()
            open("用户协议", "用户协议")
            assertEquals("https://docs.example/agreement/user.html", webUrl()); back()
            open("隐私政策", "隐私政策")
            assertEquals("https://docs.example/agreement/privacy.html", webUrl()); back()
            // After the last back the Settings list is showing again.
            rule.onNodeWithText("显示模式").assertIsDisplayed()
        }
    }
}
