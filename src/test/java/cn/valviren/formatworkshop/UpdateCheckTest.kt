/*
 * Tests OfficialUpdateChecker from the app's screens against a local OfficialServerStub, each test
 * setting the offered version and MD5. resetChecker runs before and after every test. It turns off
 * the install permission, puts the checker's private state, prompt and cached latest back by
 * reflection, and stops any server, because the checker outlives a single test. Tests launch
 * MainActivity and either wait for the startup check or tap the check button from Settings. They
 * then inspect dialogs, toasts, the update folder and the intents that Robolectric records.
 */
package cn.valviren.formatworkshop

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.official.OfficialUpdateChecker
import cn.valviren.formatworkshop.platform.UpdatePrompt
import cn.valviren.formatworkshop.platform.UpdateState
import cn.valviren.formatworkshop.stub.OfficialServerStub
import cn.valviren.formatworkshop.ui.ConsentPrefs
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** OfficialUpdateChecker against the stand-in's latest.json and APK, from the app's screens. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val reset = AppReset()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()
    /**
     * Kept in a field so resetChecker can stop it even when a test fails midway.
     */
    private var server: OfficialServerStub? = null
    /**
     * Downloads land here named fw-<versionName>.apk.
     */
    private val updateDir get() = File(app.getExternalFilesDir(null), "update")

    /**
     * The checker is a singleton: every test starts it with no update known.
     */
    @Before
    @After
    fun resetChecker() {
        // Starting without permission makes the install path ask for it first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // These field names must match the checker's private fields, or reflection throws.
        OfficialUpdateChecker.javaClass.privateStatic<MutableStateFlow<UpdateState>>("_state").value = UpdateState.Idle
        OfficialUpdateChecker.javaClass.privateStatic<MutableStateFlow<UpdatePrompt?>>("_prompt").value = null
        OfficialUpdateChecker.javaClass.getDeclaredField("latest").apply { isAccessible = true }.set(null, null)
        stopServer(server)
    }

    private fun launch() = ConsentPrefs.setAgreed(app).let { ActivityScenario.launch(MainActivity::class.java) }

    private fun openCheckUpdate() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
    }

    /**
     * Requiring a click action skips other nodes with the same text, and the match must be unique.
     */
    private fun check() = rule.onNode(hasText("检查更新") and hasClickAction()).performClick()

    /**
     * Zero means no dialog with that title is showing.
     */
    private fun dialogs(title: String) = rule.onAllNodesWithTextCount(title)

    private val needsPermission = "新版本已下载，请在设置中允许安装未知应用后再次安装"
    private val ready = "新版本已下载完成，可立即安装"

    @Test
    fun startupCheckOffersTheDownloadedUpdateLaterIsKeptAndInstallGoesThroughFileProvider() {
        // 10100 is above the app's own version here, so an update is offered.
        val srv = startServer(10100, "1.1.0").also { server = it }
        launch().use {
            rule.mainClock.advanceTimeBy(5_000) // the check runs 5 s after the main screen opens
            rule.waitText("发现新版本", 15_000)
            rule.onNodeWithText("立即安装").assertExists()
            // The file on disk must match the served bytes exactly.
            assertArrayEquals(srv.apk, File(updateDir, "fw-1.1.0.apk").readBytes())
            rule.onNodeWithText("暂不更新").performClick()
            // The dialog is gone, but the downloaded update stays, as the next screen shows.
            rule.waitUntil { dialogs("发现新版本") == 0 }
            openCheckUpdate()
            rule.onNodeWithText("发现新版本 1.1.0（建议更新）").assertExists()
            rule.onNodeWithText(ready).assertExists()

            // later is kept; without the install permission the system's settings page opens
            check()
            rule.waitToast(needsPermission)
            // Without permission, the app opens the system page for unknown sources and shows no
            // dialog.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            assertEquals(0, dialogs("发现新版本"))
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            rule.onNode(hasText("立即安装") and hasClickAction()).performClick()
            val install = shadowOf(app).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, "content://cn.valviren.formatworkshop.fileprovider/update/fw-1.1.0.apk",
                "application/vnd.android.package-archive"), listOf(install.action, install.data.toString(), install.type))
            // The read grant lets the installer open the content URI.
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun forceUpdateHasNoSkipOrLaterAndAWrongMd5IsNeverReady() {
        // An all-zero MD5 can never match the download, so it must not become ready.
        server = startServer(20000, "2.0.0", md5 = "0".repeat(32))
        launch().use {
            openCheckUpdate()
            check()
            rule.waitText("重要更新")
            rule.onNodeWithText("此版本需要更新后才能继续使用").assertExists()
            // A forced update offers neither skip (跳过本次) nor later (暂不更新).
            assertEquals(0, dialogs("跳过本次") + dialogs("暂不更新"))
            // Real time passes here, because the download runs against a real socket.
            Thread.sleep(2_000) // the 50 KB download from this machine is over well before
            rule.onNodeWithText("立即更新").assertExists()
            assertTrue(OfficialUpdateChecker.state.value is UpdateState.Available)
            // No ready message, and nothing is left in the update folder.
            assertEquals(0, dialogs(ready) + updateDir.list().orEmpty().size)
        }
    }

    @Test
    fun serverDownNoNewerVersionThenAnOfferedUpdateSkipped() {
        launch().use {
            openCheckUpdate()
            check()
            // No server is running yet, so the check fails.
            rule.waitToast("检查更新失败，请检查网络后重试")
            // Offers no newer version.
            server = startServer()
            check()
            rule.waitToast("已是最新版本")
            stopServer(server)
            server = startServer(10100, "1.1.0")
            check()
            rule.waitToast("正在后台下载新版本 1.1.0…")
            rule.waitText("发现新版本")
            rule.onNodeWithText("跳过本次").performClick()
            // Skipping closes the dialog, but the download still completes and shows as ready.
            rule.waitText(ready)
            check()
            rule.waitToast(needsPermission)
            // A later check goes straight to the permission toast, with no new dialog.
            assertEquals(0, dialogs("发现新版本"))
        }
    }
}
