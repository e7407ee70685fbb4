/*
 * Exercises the mine tab and the VIP centre after Hosts.start, signing in with a different user id
 * in each test. The first test checks the mine list's single entry and that the VIP entry starts
 * VipCenterActivity. The second checks three packages, a selection that moves with a click,
 * struck-through original prices, and a purchase that ends unpaid while the user stays signed in.
 */
package com.lornerel.app.simpledlna

import android.content.Intent
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornerel.app.simpledlna.fragment.LoginMineFragment
import com.lornerel.app.simpledlna.loginAndVip.ui.BuyVipDialog
import com.lornerel.app.simpledlna.loginAndVip.ui.VipCenterActivity
import com.lornerel.app.simpledlna.manager.UserManager
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VipCenterTest {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()
    }

    /**
     * Runs 100 ms of main-looper time so that posted layout work has run before RecyclerView rows
     * are counted or read.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun mineTabListsEntriesAndOpensVipCentre() {
        signIn("10001")
        val mine = startMain().supportFragmentManager.fragments.first { it is LoginMineFragment }.requireView()
        val rv = mine.findViewById<RecyclerView>(R.id.rv_mine)
        frame()
        assertEquals(1, rv.childCount)
        val icon = rv.getChildAt(0).findViewById<ImageView>(R.id.item_icon)
        // The single row's icon must be created from the coupon tag mipmap.
        assertEquals(R.mipmap.ic_mine_coupon_tag, shadowOf(icon.drawable).createdFromResId)
        mine.findViewById<View>(R.id.tv_mine_vip).performClick()
        assertNotNull(nextStarted(VipCenterActivity::class.java))
    }

    @Test
    fun vipCentreListsPackagesAndBuyStaysUnpaid() {
        signIn("10002")
        val a = Robolectric.buildActivity(VipCenterActivity::class.java, Intent(App.getContext(), VipCenterActivity::class.java)).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_vip_config)
        // frame runs inside the condition, so each poll also advances the looper until three rows
        // exist.
        assertTrue(Hosts.idleUntil { frame(); rv.childCount == 3 })
        val rows = (0..2).map { rv.getChildAt(it) }
        fun origin(i: Int) = rows[i].findViewById<TextView>(R.id.desc_origin)
        // Only the first package starts selected; after the click below, the selection moves to
        // the second.
        assertEquals(listOf(true, false, false), rows.map { it.isSelected })
        assertEquals("¥198", origin(0).text.toString())
        // The original price of the first package is drawn struck through, while the third package
        // has an empty original price.
        assertTrue(origin(0).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("", origin(2).text.toString())
        rows[1].performClick(); frame()
        assertEquals(listOf(false, true, false), (0..2).map { rv.getChildAt(it).isSelected })

        val buy = a.findViewById<View>(R.id.btn_vip_buy)
        buy.performClick()
        var d = ShadowDialog.getLatestDialog() as BuyVipDialog
        d.findViewById<View>(R.id.ivBuy).performClick()
        // The purchase ends with the toast 支付未完成 and the dialog closes.
        assertTrue(Hosts.idleUntil { ShadowToast.getTextOfLatestToast() == "支付未完成" })
        assertFalse(d.isShowing)
        Hosts.idleUntil(500) { false }
        // An unpaid purchase leaves the user signed in.
        assertTrue(UserManager.getInstance().isLogin)

        buy.performClick()
        d = ShadowDialog.getLatestDialog() as BuyVipDialog
        // Closing the dialog without buying dismisses it as well.
        d.findViewById<View>(R.id.tvClose).performClick()
        assertFalse(d.isShowing)
    }
}
