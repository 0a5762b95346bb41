/*
 * Covers the membership screen and restore logic. Settings rows open the member center, and
 * prices, payment pages and activation go to the local server started by startServer. tearDown
 * stops that server, pointing the app back at a closed port, and calls MemberStore.refresh after
 * every test. Network changes are simulated by calling the callbacks registered on the shadow
 * ConnectivityManager. The credential test installs TestAndroidKeyStore before storing anything
 * and sets MemberStore's private state flow by reflection.
 */
package cn.valviren.formatworkshop

import android.net.ConnectivityManager
import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.member.MemberRestoreApplier
import cn.valviren.formatworkshop.member.MemberRestoreApplier.Outcome
import cn.valviren.formatworkshop.member.MemberState
import cn.valviren.formatworkshop.member.MemberStore
import cn.valviren.formatworkshop.official.DeviceFingerprint
import cn.valviren.formatworkshop.official.PayWebViewActivity
import cn.valviren.formatworkshop.payment.IPaymentManager
import cn.valviren.formatworkshop.payment.RestoreResult
import cn.valviren.formatworkshop.platform.NetworkMonitor
import cn.valviren.formatworkshop.platform.Platform
import cn.valviren.formatworkshop.platform.StartupRestore
import cn.valviren.formatworkshop.stub.OfficialServerStub
import cn.valviren.formatworkshop.ui.ConsentPrefs
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The Member screen against the server stand-in, restore, the credential check. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val reset = AppReset()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()
    /**
     * Nullable because only some tests start a server; stopServer accepts null.
     */
    private var server: OfficialServerStub? = null

    @After
    fun tearDown() {
        stopServer(server)
        MemberStore.refresh(app)
    }

    /**
     * Opens Settings, then taps the named row, scrolling it into view first.
     */
    private fun openFromSettings(row: String): ActivityScenario<MainActivity> {
        ConsentPrefs.setAgreed(app)
        return ActivityScenario.launch(MainActivity::class.java).also {
            rule.onNodeWithText("设置").performClick()
            rule.onNodeWithText(row).performScrollTo().performClick()
        }
    }

    @Test
    fun priceFailsWhileServerIsDownAndReloadsWhenNetworkReturns() {
        openFromSettings("会员中心").use {
            // No server is running yet, so loading the price fails first.
            rule.waitText("价格加载失败，联网后将自动重试")
            server = startServer()
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Reports network 7 as available to every registered callback, which should make the
            // screen retry and show the server's price.
            shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
            rule.waitText("¥18.00")
        }
    }

    @Test
    fun networkStaysOnlineWhileAnotherNetworkRemains() = runBlocking {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The snapshot taken before collecting leaves exactly the callback that
        // NetworkMonitor.flow registers; single() fails if it registered none or more than one.
        val before = cm.networkCallbacks.toSet()
        val seen = mutableListOf<Boolean>()
        // Unconfined records each emission inside the callback call, so seen.last() is current
        // right after each call.
        val job = launch(Dispatchers.Unconfined) { NetworkMonitor.flow(app).collect { seen += it } }
        val callback = (cm.networkCallbacks - before).single()
        callback.onAvailable(ShadowNetwork.newInstance(7))
        callback.onAvailable(ShadowNetwork.newInstance(8))
        // Network 8 is still up, so losing 7 must keep the state online; only losing the last
        // network turns it offline.
        callback.onLost(ShadowNetwork.newInstance(7))
        assertTrue(seen.last())
        callback.onLost(ShadowNetwork.newInstance(8))
        assertFalse(seen.last())
        // runBlocking waits for its children, so the collecting job must be cancelled for the test
        // to end.
        job.cancel()
    }

    @Test
    fun buyOpensPayPageAndActivationShowsServerRefusal() {
        val srv = startServer().also { server = it }
        openFromSettings("会员中心").use {
            rule.waitText("¥18.00")
            rule.onNodeWithText("立即开通").performScrollTo().performClick()
            val pay = shadowOf(app).nextStartedActivity
            assertEquals(PayWebViewActivity::class.java.name, pay.component?.className)
            val device = DeviceFingerprint.obtain(app)
            // Builds the pay activity from the intent the buy button started and checks that its
            // WebView loaded the server's pay page with the product and this device's fingerprint.
            Robolectric.buildActivity(PayWebViewActivity::class.java, pay).setup().use { c ->
                val web = c.get().window.decorView.findViewsOf(WebView::class.java).single()
                assertEquals("${srv.baseUrl}/pay?product=fgw_local_permanent_vip&device=$device", shadowOf(web).lastLoadedUrl)
            }
            rule.onNodeWithText("立即开通").assertIsEnabled()
            // Opening the pay page alone does not make a member.
            assertFalse(MemberStore.state.value.isVip)

            rule.onNodeWithText("已购买？输入订单号激活").performScrollTo().performClick()
            val submit = rule.onNodeWithText("激活").assertIsNotEnabled()
            // Whitespace-only input must keep activate disabled.
            rule.onNode(hasSetTextAction()).performTextInput("   ")
            submit.assertIsNotEnabled()
            // Surrounding spaces are trimmed: both the toast and the request carry "A1001".
            rule.onNode(hasSetTextAction()).performTextReplacement(" A1001 ")
            submit.performClick()
            rule.waitToast("订单 A1001 未支付或不存在，激活失败")
            val sent = srv.activationRequests.single()
            assertEquals(listOf("A1001", device), listOf(sent.getString("orderNo"), sent.getString("device")))
            assertFalse(MemberStore.state.value.isVip)
        }
    }

    @Test
    fun officialRestoreIsNotEnabledAndNothingRestoresAtStart() {
        var restores = 0
        val official = Platform.payment
        // Delegates everything to the real payment manager except restorePurchase, which only
        // counts calls.
        Platform.payment = object : IPaymentManager by official {
            override fun restorePurchase(callback: (RestoreResult) -> Unit) { restores++ }
        }
        StartupRestore.schedule(app)
        openFromSettings("恢复购买").use {
            rule.onNode(hasText("恢复购买") and hasClickAction()).assertIsNotEnabled()
        }
        // Gives any scheduled restore time to run before asserting that none did.
        Thread.sleep(300)
        assertEquals(0, restores)
    }

    @Test
    fun onlyAVerifiedCredentialMakesAMemberAndNotPurchasedClearsOne() {
        TestAndroidKeyStore.install()
        val payload = """{"v":1,"at":1700000000}"""
        // The signature is 256 zero bytes. The forged credential is applied, meaning stored, yet
        // must not make a member.
        val forged = JSONObject().put("payload", payload).put("sig", Base64.getEncoder().encodeToString(ByteArray(256)))
        assertEquals(Outcome.APPLIED, MemberRestoreApplier.apply(app, RestoreResult.Success(forged.toString())))
        assertFalse(MemberStore.isVip(app))
        val prefs = app.getSharedPreferences("fw_member_store", 0)
        val blob = Base64.getDecoder().decode(prefs.getString("credential_blob", null))
        // ISO_8859_1 maps each byte to one character, so a plain-text timestamp would survive
        // decoding and be found.
        assertFalse(String(blob, Charsets.ISO_8859_1).contains("1700000000")) // stored encrypted
        forged.remove("sig")
        // Without "sig", the result is skipped rather than stored.
        assertEquals(Outcome.SKIPPED, MemberRestoreApplier.apply(app, RestoreResult.Success(forged.toString())))

        // the start re-reads the stored credential: still no member card
        openFromSettings("会员中心").use {
            rule.waitText("立即开通")
            // Forces the member state through reflection so the member card shows without a
            // verified credential.
            MemberStore.javaClass.privateStatic<MutableStateFlow<MemberState>>("_state").value = MemberState(isVip = true)
            rule.waitText("您已是永久会员，全部权益已解锁")
            // An error result leaves membership untouched.
            assertEquals(Outcome.SKIPPED, MemberRestoreApplier.apply(app, RestoreResult.Error("offline")))
            assertTrue(MemberStore.isVip(app))
            // NotPurchased revokes membership and removes the stored credential.
            assertEquals(Outcome.REVOKED, MemberRestoreApplier.apply(app, RestoreResult.NotPurchased))
            rule.waitText("立即开通")
            assertNull(prefs.getString("credential_blob", null))
        }
    }
}
