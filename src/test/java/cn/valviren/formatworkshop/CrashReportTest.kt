/*
 * Robolectric test that the crash reporter hooks in only while the Settings switch is on. It
 * installs a recording default handler, starts the report server with startServer, then toggles
 * the switch through the UI: while on, a crash is passed on to the previous handler and saved
 * under filesDir/crash_reports; while off, the handler is gone and retryPending sends nothing;
 * back on, the pending report is sent and the folder emptied. The finally block stops the server,
 * turns the setting off and restores the original handler so later tests keep theirs.
 */
package cn.valviren.formatworkshop

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.platform.CrashReportPrefs
import cn.valviren.formatworkshop.platform.CrashReporter
import cn.valviren.formatworkshop.ui.ConsentPrefs
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Crash reports are kept and sent only after the user opted in (Settings' switch). */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val reset = AppReset()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()

    @Test
    fun crashReportsAreKeptAndSentOnlyAfterTheUserOptedIn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        val previous = Thread.UncaughtExceptionHandler { _, e -> passedOn += e }
        // Installed before launch so the reporter, once enabled, has a known handler to chain to
        // and to give back.
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val server = startServer()
        ConsentPrefs.setAgreed(app)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.onNodeWithText("设置").performClick()
                // onNode needs exactly one match, so Settings must show a single toggleable node,
                // the crash-report switch.
                val optIn = rule.onNode(isToggleable()).performScrollTo()
                assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
                optIn.performClick()
                val crash = IllegalStateException("boom in test")
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
                assertEquals(listOf<Throwable>(crash), passedOn)
                val pending = File(app.filesDir, "crash_reports")
                assertEquals(1, pending.list()!!.size)

                optIn.performClick() // opted out: the handler is gone and nothing is sent
                assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
                CrashReporter.retryPending(app)
                // Gives any send time to start before checking that the server received nothing.
                Thread.sleep(300)
                assertTrue(server.crashReports.isEmpty())

                optIn.performClick()
                CrashReporter.retryPending(app)
                rule.waitUntil(10_000) { server.crashReports.size == 1 && pending.list()!!.isEmpty() }
                assertTrue(server.crashReports.single().contains("boom in test"))
            }
        } finally {
            stopServer(server)
            CrashReportPrefs.setEnabled(app, false)
            CrashReporter.sync(app)
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
