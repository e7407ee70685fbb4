/*
 * VIP centre screen. Packages come from a cached config when one exists, else from the backend,
 * whose successful answer is cached and shown in a three-column grid. The selected index follows
 * taps the adapter accepts, and buying hands the package at that index to a confirmation dialog
 * and then to the billing service. A successful payment refreshes the user's VIP state, and the
 * pending request is disposed when the screen is destroyed.
 */
package com.lornerel.app.simpledlna.loginAndVip.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.adapter.VipConfigAdapter
import com.lornerel.app.simpledlna.base.BaseActivity
import com.lornerel.app.simpledlna.loginAndVip.model.VipConfigModel
import com.lornerel.app.simpledlna.manager.UserManager
import com.lornerel.app.simpledlna.util.AppConfigManager
import com.lornerel.app.simpledlna.util.getVipConfig
import com.lornerel.app.simpledlna.util.setVipConfig
import com.lornerel.standin.billing.BillingService
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import rxhttp.wrapper.param.RxHttp

/**
 * Lists the VIP packages (first one preselected; a tap moves the mark). Buy opens BuyVipDialog,
 * whose buy button pays through the billing service.
 */
class VipCenterActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context does nothing.
            context?.startActivity(Intent(context, VipCenterActivity::class.java))
        }
    }

    private val adapter = VipConfigAdapter()
    /**
     * Index into adapter.data of the package buy() uses; starts at the first package.
     */
    private var selected = 0
    private var request: Disposable? = null

    override fun getLayoutId(): Int = R.layout.activity_vip_center

    override fun init() {
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.setTitle("会员中心")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        val rv = findViewById<RecyclerView>(R.id.rv_vip_config)
        rv.layoutManager = GridLayoutManager(this, 3)
        rv.adapter = adapter
        // selected only moves when setCheckedPosition accepts the position, keeping it in step
        // with the marked item.
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.setCheckedPosition(position)) selected = position
        }
        findViewById<View>(R.id.btn_vip_buy).setOnClickListener { buy() }
        val cached = getVipConfig()
        // A cached config skips the request entirely.
        if (cached != null) showPackages(cached) else load()
    }

    private fun load() {
        request = RxHttp.r("api/vip/queryVipConfig").v("appid", "YOUR_APP_ID")
            .c(VipConfigModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model ->
                if (model.code == 200 && model.obj != null) {
                    // Only code 200 with a non-null list reaches here: the answer is cached for
                    // later visits, then shown.
                    setVipConfig(model)
                    showPackages(model)
                } else {
                    // Any other code, or a request error below, shows a failure toast and the grid
                    // stays empty.
                    Toast.makeText(this, "获取会员套餐失败", Toast.LENGTH_SHORT).show()
                }
            }, { Toast.makeText(this, "获取会员套餐失败", Toast.LENGTH_SHORT).show() })
    }

    private fun showPackages(model: VipConfigModel) {
        adapter.setList(model.obj)
    }

    private fun buy() {
        // Returns quietly when the list is still empty or the index is out of range.
        val goods = adapter.data.getOrNull(selected) ?: return
        BuyVipDialog.show(this, object : BuyVipDialog.Listener {
            override fun doBuy() {
                BillingService.pay(this@VipCenterActivity, goods, AppConfigManager.getPayReferer()) { paid, message ->
                    if (paid) UserManager.getInstance().refreshUser()
                    // The billing message is shown whether or not payment succeeded; a success
                    // first refreshes the VIP state.
                    Toast.makeText(this@VipCenterActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a load that is still running so its callback does not touch a destroyed screen.
        request?.dispose()
    }
}
