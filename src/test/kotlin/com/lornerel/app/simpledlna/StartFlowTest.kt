/*
 * Covers the launch screen's privacy consent, the main screen's tabs, back handling, banner and ad
 * hooks. It also defines the dialog text helpers that the other test classes use. Consent is
 * observed through a shared preferences entry, so the order inside the first test matters:
 * refusing must leave the entry unset, agreeing sets it, and only then does a later launch go
 * straight to the main screen. AdSettings.disabled is a shared switch that tests change and the
 * @After method turns back on.
 */
package com.lornerel.app.simpledlna

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lornerel.app.simpledlna.activity.*
import com.lornerel.app.simpledlna.ad.*
import com.lornerel.app.simpledlna.fragment.HomeFragment
import com.lornerel.app.simpledlna.view.ProgressWebView
import com.lornerel.app.simpledlna.view.PrivacyDialog
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Views of a dialog whose text holds [text]. */
fun Dialog.views(text: String): List<View> =
    ArrayList<View>().also { window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

/**
 * findViewsWithText matches any view whose text contains [text], ignoring case, so this keeps only
 * an exact match. It throws if none exists, and it throws if the match is not a TextView.
 */
fun Dialog.press(text: String) = views(text).first { (it as TextView).text == text }.performClick()

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()
    }

    private val app = RuntimeEnvironment.getApplication()
    private fun <T : android.app.Activity> open(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).setup().get()
    // Null means no consent answer has been stored yet.
    private fun consent() = app.getSharedPreferences("umeng_commonsdk", Context.MODE_PRIVATE).all["policy_grant_result"]
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start() = open(StartActivity::class.java, StartTest.launcher)
    // Returns null unless the latest dialog is a privacy dialog that is still showing.
    private fun privacy(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it is PrivacyDialog && it.isShowing }

    @Test
    fun splashUntilInitThenRefuseFinishesAndAgreedStartSkipsDialog() {
        val c = Robolectric.buildActivity(StartActivity::class.java, StartTest.launcher).create()
        val content = c.get().findViewById<View>(android.R.id.content)
        // Before the activity starts, the pre-draw check lets drawing go ahead.
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        c.start().resume().visible()
        // While the privacy dialog is up the content's pre-draw returns false, which holds back
        // drawing of the content.
        assertTrue(Hosts.idleUntil { privacy() != null && !content.viewTreeObserver.dispatchOnPreDraw() })
        privacy()!!.findViewById<View>(R.id.btn_privacy_refuse).performClick()
        assertTrue(c.get().isFinishing)
        assertNull(shadowOf(c.get()).nextStartedActivity)
        // Refusing closes the app without starting anything and stores no consent.
        assertNull(consent())

        start()
        assertTrue(Hosts.idleUntil { privacy() != null })
        privacy()!!.findViewById<View>(R.id.btn_privacy_agree).performClick()
        assertEquals(true, consent())

        val shown = ShadowDialog.getShownDialogs().size
        val later = start()
        assertTrue(Hosts.idleUntil { later.isFinishing })
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
        // Once consent is stored, a launch goes straight to the main screen and shows no new
        // dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun tabsSwitchPagesAndKeepThem() {
        val main = open(MainActivity::class.java)
        val tabs = main.findViewById<QMUITabSegment>(R.id.tabs)
        val pager = main.findViewById<ViewPager>(R.id.pager)
        assertEquals(listOf("首页", "我的"), (0..1).map { tabs.getTab(it).text.toString() })
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }
        val homeView = home.view
        tabs.selectTab(1)
        idle()
        assertEquals(1, pager.currentItem)
        tabs.selectTab(0)
        idle()
        assertEquals(0, pager.currentItem)
        // The same view object shows that the home page was kept, not rebuilt, when the tabs
        // switched.
        assertSame(homeView, home.view)
    }

    @Test
    fun backGoesThroughTheExitHook() {
        val main = open(MainActivity::class.java)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    // Resets the shared ad switch so that later tests start with ads on.
    @After fun adsOn() { AdSettings.disabled = false }

    private fun banner() = open(MainActivity::class.java).findViewById<ViewGroup>(R.id.bannerView)

    @Test
    fun bannerOnMainScreenUnlessAdsDisabled() {
        // With ads on, the banner's first child is a text view labelled as an ad.
        assertEquals("广告", (banner().getChildAt(0) as TextView).text)
        AdSettings.disabled = true
        assertEquals(0, banner().childCount)
    }

    @Test
    fun adHooksRunCompletedThenClosedWithAdsOnOrOff() {
        for (off in listOf(false, true)) {
            AdSettings.disabled = off
            val log = ArrayList<String>()
            object : AdActivity() {
                override fun getLayoutId() = 0
                override fun init() {}
                override fun onAdCompleted() { log += "a1" }
                override fun onAdClosed() { log += "a2" }
            }.showAd()
            object : AdFragment() {
                override fun getLayoutId() = 0
                override fun initView() {}
                override fun onAdCompleted() { log += "f1" }
                override fun onAdClosed() { log += "f2" }
            }.showAd()
            idle()
            // Both hooks run in the order completed then closed, for the activity and then for the
            // fragment, whether ads are off or on.
            assertEquals(listOf("a1", "a2", "f1", "f2"), log)
        }
    }
}
