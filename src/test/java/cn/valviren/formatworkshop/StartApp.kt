package cn.valviren.formatworkshop

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import cn.valviren.formatworkshop.official.ApiClient
import cn.valviren.formatworkshop.stub.OfficialServerStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start (mvn -B test -Dtest=StartApp): the app in its host, Robolectric, from its own
 * start — the official Application and MainActivity through their real lifecycle — with the
 * official server stand-in up on this machine (offering version 1.1.0). Prints the first screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val reset = AppReset()

    @Test
    fun start() {
        val server = OfficialServerStub(ApiClient.SIGN_SECRET, versionCode = 10100, versionName = "1.1.0").start()
        val before = System.getProperty(ApiClient.SERVER_PROPERTY)
        System.setProperty(ApiClient.SERVER_PROPERTY, server.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use {
            println("== official server stand-in at ${server.baseUrl}")
            println("== the first screen shows:")
            texts(rule.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        }
        server.stop()
        System.setProperty(ApiClient.SERVER_PROPERTY, before)
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
