/*
 * Mine tab panel that makes the VIP entry open the VIP centre and fills a vertical list with one
 * icon entry. Tapping that entry shows a short toast saying no coupon is available.
 */
package com.lornerel.app.simpledlna.fragment

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.adapter.LoginMineAdapter
import com.lornerel.app.simpledlna.base.BaseFragment
import com.lornerel.app.simpledlna.loginAndVip.ui.VipCenterActivity

/** The Mine tab: the VIP centre entry and the icon entries (the coupon entry). */
class LoginMineFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_login_mine

    override fun initView() {
        val root = requireView()
        // hostActivity is set in onAttach, before initView runs.
        root.findViewById<View>(R.id.tv_mine_vip).setOnClickListener { VipCenterActivity.start(hostActivity) }
        // The list items are drawable resource ids, so the click handler identifies an entry by
        // comparing ids.
        val adapter = LoginMineAdapter(arrayListOf(R.mipmap.ic_mine_coupon_tag))
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.getItem(position) == R.mipmap.ic_mine_coupon_tag) {
                Toast.makeText(hostActivity, "暂无可用优惠券", Toast.LENGTH_SHORT).show()
            }
        }
        val rv = root.findViewById<RecyclerView>(R.id.rv_mine)
        rv.layoutManager = LinearLayoutManager(hostActivity)
        rv.adapter = adapter
    }
}
