/*
 * Robolectric tests of start-up, switch config, the update check, the VIP promo and user checks,
 * run against a local HTTP server. backend re-reads the backend.json fixture, applies the test's
 * edit, replaces the running server and points RxHttp at it, so it must run before the request it
 * should answer. Requests run at once on a trampoline scheduler, but answers are posted to the
 * paused main looper, so idle() has to run before asserting.
 */
package com.lornerel.app.simpledlna

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lornerel.app.simpledlna.activity.MainActivity
import com.lornerel.app.simpledlna.loginAndVip.ui.VipCenterActivity
import com.lornerel.app.simpledlna.loginAndVip.ui.VipPromoDialog
import com.lornerel.app.simpledlna.manager.UserManager
import com.lornerel.app.simpledlna.util.AppConfigManager
import com.lornerel.app.simpledlna.util.CheckVersionUtils
import com.lornerel.standin.backend.BackendServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import rxhttp.wrapper.param.RxHttp
import update.UpdateAppActivity
import java.net.ServerSocket

fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun prefs() = App.getContext().getSharedPreferences("user", 0)
/**
 * commit writes synchronously, so the next read sees the id. An empty id still stores the key.
 */
fun signIn(id: String) = prefs().edit().putString("user_id", id).commit()
val JsonObject.app: JsonObject get() = getAsJsonObject("apps").getAsJsonObject("YOUR_APP_ID")

/** Serves backend.json as changed by [edit] and points the app at it. */
fun backend(edit: (JsonObject) -> Unit) {
    // Each call starts from the unedited fixture, so edits made by an earlier backend call never
    // carry over.
    val d = JsonParser.parseString(BackendServer::class.java.getResource("backend.json")!!.readText()).asJsonObject
    edit(d)
    own?.stop()
    // Port 0 lets the server choose a free port, and RxHttp is re-pointed at the new base URL.
    own = BackendServer.start(0, d.toString()).also { RxHttp.init(it.baseUrl) }
}
private var own: BackendServer? = null

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
/**
 * Pops started intents until one of class c turns up. Intents of other classes are consumed and
 * lost, and null comes back once the queue is empty.
 */
fun nextStarted(c: Class<*>): Intent? =
    generateSequence { shadowOf(App.getContext()).nextStartedActivity }.firstOrNull { it.component?.className == c.name }

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()
    }

    // requests answer at once; the answers still come through the main looper
    @Before fun sync() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    @After fun reset() = RxJavaPlugins.reset()

    /**
     * Delivers pending answers, then builds the update screen from its intent so that it shows its
     * dialog. Returns null when no update screen was started.
     */
    private fun updateDialog(): AlertDialog? {
        idle()
        val i = nextStarted(UpdateAppActivity::class.java) ?: return null
        Robolectric.buildActivity(UpdateAppActivity::class.java, i).setup()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun switchConfigKeepsOnly200Answers() {
        // The entry for channel x is passed over, and the official entry's referer B is taken.
        backend { it.app.add("switches", JsonParser.parseString("""[{"channel":"x","payReferer":"X"},{"channel":"official","payReferer":"B"}]""")) }
        AppConfigManager.loadSwitchConfig(); idle()
        assertEquals("B", AppConfigManager.getPayReferer())
        // This edits the fixture's own switches, not the array added above. The referer from the
        // first load is still expected after the reload.
        backend { it.app.getAsJsonArray("switches")[0].asJsonObject.addProperty("channel", "x") }
        AppConfigManager.loadSwitchConfig(); idle()
        assertEquals("B", AppConfigManager.getPayReferer())
    }

    @Test
    fun startShowsUpdateDialogForNewerVersion() {
        signIn("10001")
        startMain()
        val d = updateDialog()!!
        assertEquals("版本更新", shadowOf(d).title)
        assertEquals("更新版本：2.4.5\n1. 修复投屏断开的问题\n2. 优化视频编辑速度", shadowOf(d).message)
        // The dialog is cancelable and has a negative button, so the offer is not forced, unlike
        // the renewal case.
        assertTrue(shadowOf(d).isCancelable)
        assertEquals("暂不更新", d.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun startWithBackendOutOfReachOpensMainScreen() {
        signIn("10001")
        val referer = AppConfigManager.getPayReferer()
        // The port is freed before it is used, so nothing listens there and every request is
        // refused.
        RxHttp.init("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        // on a phone an error that reaches the main thread's handler closes the app
        val thread = Thread.currentThread(); val crash = thread.uncaughtExceptionHandler
        val uncaught = ArrayList<Throwable>().also { l -> thread.setUncaughtExceptionHandler { _, e -> l += e } }
        startMain().also { idle() }
        thread.uncaughtExceptionHandler = crash
        assertEquals(listOf<Throwable>(), uncaught)
        assertNull(nextStarted(UpdateAppActivity::class.java))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertEquals(referer, AppConfigManager.getPayReferer())
        assertTrue(UserManager.getInstance().isLogin)
    }

    @Test
    fun updateForcedWhenRenewAndNoneWhenNewest() {
        // Setting isRenew 1 on the second version gives a dialog that cannot be cancelled and
        // hides its negative button. Removing that entry leaves no offer at all.
        backend { it.app.getAsJsonArray("versions")[1].asJsonObject.addProperty("isRenew", 1) }
        CheckVersionUtils.checkAppVersion()
        val d = updateDialog()!!
        assertFalse(shadowOf(d).isCancelable)
        assertNotEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        backend { it.app.getAsJsonArray("versions").remove(1) }
        CheckVersionUtils.checkAppVersion()
        assertNull(updateDialog())
    }

    @Test
    fun startShowsVipPromoToSignedOutUser() {
        signIn("")
        startMain()
        assertTrue(Hosts.idleUntil { ShadowDialog.getLatestDialog() is VipPromoDialog })
        val d = ShadowDialog.getLatestDialog()
        val card = d.findViewById<ImageView>(R.id.iv_vip_promo)
        assertEquals(300 to 400, card.drawable.run { intrinsicWidth to intrinsicHeight })
        card.performClick()
        assertFalse(d.isShowing)
        assertNotNull(nextStarted(VipCenterActivity::class.java))
    }

    @Test
    fun promoRefusedOnNon200EmptyImageOrSignedIn() {
        val keys: (JsonObject) -> JsonObject = { it.getAsJsonObject("keys") }
        signIn(""); backend { keys(it).remove("YOUR_APP_KEY") }; startMain()
        backend { keys(it).getAsJsonObject("YOUR_APP_KEY").addProperty("cardImage", "") }; startMain()
        signIn("10001"); backend {}; startMain()
        // All three starts are checked together at the end: a missing key, an empty card image and
        // a signed-in user must each show no promo.
        Hosts.idleUntil(1500) { false }
        assertTrue(ShadowDialog.getShownDialogs().none { it is VipPromoDialog })
    }

    @Test
    fun refreshUserLogsOutOnVipMismatchOrUnknownUser() {
        // Only 10001 keeps its session. The id is the assert message, so a failure names the case.
        for ((id, stays) in listOf("10001" to true, "10002" to false, "10009" to false)) {
            signIn(id)
            UserManager.getInstance().refreshUser(); idle()
            assertEquals(id, stays, UserManager.getInstance().isLogin)
        }
    }

    @Test
    fun vipRuleLogsOutSignedOutVip() {
        for (vip in 0..1) {
            // The users entry under the empty id carries the VIP flag. With 0, user_id stays
            // stored; with 1, it is removed.
            backend { it.app.getAsJsonObject("users").addProperty("", vip) }
            signIn("")
            AppConfigManager.checkUserVip(); idle()
            assertEquals(vip == 0, prefs().contains("user_id"))
        }
    }
}
