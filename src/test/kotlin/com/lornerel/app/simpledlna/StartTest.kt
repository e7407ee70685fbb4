/*
 * Checks the first-run path. The launcher start screen shows the privacy dialog, and agreeing
 * starts MainActivity and finishes the start screen. The main screen then comes up with two tabs,
 * a HomeFragment and a LoginMineFragment among its fragments, and the pager on its first page.
 */
package com.lornerel.app.simpledlna

import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.lornerel.app.simpledlna.activity.MainActivity
import com.lornerel.app.simpledlna.activity.StartActivity
import com.lornerel.app.simpledlna.fragment.HomeFragment
import com.lornerel.app.simpledlna.fragment.LoginMineFragment
import com.lornerel.app.simpledlna.view.PrivacyDialog
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()

        /**
         * This is the intent a home-screen launcher sends; StartRun reuses it so both runs start
         * the app the same way.
         */
        val launcher: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    }

    @Test
    fun agreeingToPrivacyOpensMainScreenWithHomeAndMineTabs() {
        val start = Robolectric.buildActivity(StartActivity::class.java, launcher).setup().get()
        // idleUntil returns whether the condition came true, so a dialog that never appears fails
        // here.
        assertTrue(Hosts.idleUntil { ShadowDialog.getLatestDialog() is PrivacyDialog })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_privacy_agree).performClick()
        val next = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(start.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The condition is never true, so the main screen gets the full 500 of looper time before
        // its tabs and fragments are checked.
        Hosts.idleUntil(500) { false }
        val tabs = main.findViewById<QMUITabSegment>(R.id.tabs)
        assertEquals(2, tabs.tabCount)
        val pages = main.supportFragmentManager.fragments
        assertTrue(pages.any { it is HomeFragment } && pages.any { it is LoginMineFragment })
        assertEquals(0, main.findViewById<ViewPager>(R.id.pager).currentItem)
    }
}
