/*
 * Sets up the app's main screen: a bottom tab bar and a pager holding the home and mine fragments,
 * with swiping turned off so pages change only through the tabs. init builds the tabs first and
 * then the pager that links to them. It then starts background work: refreshing the user, loading
 * the switch config and checking the app version. For logged-out users it may show a promo dialog
 * from a remote image, and it shows a banner ad unless ads are disabled. On destroy it releases
 * the ScreeningManager singleton.
 */
package com.lornerel.app.simpledlna.activity

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITab
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder
import com.rxjava.rxlife.RxLife
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.manager.UserManager
import com.lornerel.app.simpledlna.ad.AdActivity
import com.lornerel.app.simpledlna.ad.AdSettings
import com.lornerel.app.simpledlna.ad.BannerAdManager
import com.lornerel.app.simpledlna.adapter.FragmentAdapter
import com.lornerel.app.simpledlna.base.BaseFragment
import com.lornerel.app.simpledlna.fragment.HomeFragment
import com.lornerel.app.simpledlna.fragment.LoginMineFragment
import com.lornerel.app.simpledlna.loginAndVip.model.VipCardConfigModel
import com.lornerel.app.simpledlna.loginAndVip.ui.VipCenterActivity
import com.lornerel.app.simpledlna.loginAndVip.ui.VipPromoDialog
import com.lornerel.app.simpledlna.util.AppConfigManager
import com.lornerel.app.simpledlna.util.CheckVersionUtils
import com.lornerel.lib.screening.ScreeningManager
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_main.*
import rxhttp.wrapper.param.RxHttp

class MainActivity : AdActivity() {

    override fun getLayoutId(): Int = R.layout.activity_main


    /**
     * The same builder is reused for every tab, so the style set in initTabs carries over, and
     * each call replaces only the two icons and the title before building a new tab.
     */
    private fun createTabItem(builder: QMUITabBuilder, normalRes: Int, selectedRes: Int, title: String): QMUITab {
        builder.setNormalDrawable(ContextCompat.getDrawable(this, normalRes))
        builder.setSelectedDrawable(ContextCompat.getDrawable(this, selectedRes))
        builder.setText(title)
        return builder.build(this)
    }

    /**
     * The order of fragments must match the order of tabs added in initTabs (home first, mine
     * second), because the tab bar selects pages by index.
     */
    private fun initPager() {
        val list = ArrayList<BaseFragment>()
        list.add(HomeFragment())
        list.add(LoginMineFragment())
        pager.adapter = FragmentAdapter(supportFragmentManager, list)
        // With two pages the limit is 2, so both fragments stay alive and are not recreated when
        // the user switches tabs.
        pager.offscreenPageLimit = list.size
        // Called after initTabs, so the two hand-built tabs already exist when the tab bar is
        // linked to the pager.
        tabs.setupWithViewPager(pager, false)
    }

    private fun initTabs() {
        pager.setSwipeable(false)
        val builder = tabs.tabBuilder()
        builder.setSelectedIconScale(1f)
        // Normal and selected text both use 10sp, so only color and icon change on selection.
        builder.setTextSize(QMUIDisplayHelper.sp2px(this, 10), QMUIDisplayHelper.sp2px(this, 10))
        builder.setColor(Color.parseColor("#7B7B7B"), Color.parseColor("#1A79FF"))
        builder.setDynamicChangeIconColor(false)
        builder.skinChangeWithTintColor(false)

        tabs.addTab(
            createTabItem(
                builder,
                R.mipmap.home_normal,
                R.mipmap.home_selected,
                "首页"
            )
        )
        tabs.addTab(createTabItem(builder, R.mipmap.me_normal, R.mipmap.me_selected, "我的"))


        // Tabs added through addTab are shown only after this refresh.
        tabs.notifyDataChanged()

    }

    /**
     * Shows a promo dialog only to logged-out users, and only when the server returns code 200
     * with a non-empty image URL; any other response is silently dropped.
     */
    private fun loadVipCard() {
        if (UserManager.getInstance().isLogin) {
            return
        }
        val query = RxHttp.r("api/vip/queryVipCardConfig")
        query.v("key", "YOUR_APP_KEY")
        query.c(VipCardConfigModel::class.java)
            .`as`(RxLife.c(this))
            .subscribe(object : Consumer<VipCardConfigModel> {
                override fun accept(vipCardConfigModel: VipCardConfigModel) {
                    if (vipCardConfigModel.code != 200) {
                        return
                    }
                    if (vipCardConfigModel.obj.imageUrl.isNullOrEmpty()) {
                        return
                    }
                    // The dialog opens only after Glide has decoded the image, so it never appears
                    // without its picture.
                    Glide.with(mContext).load(vipCardConfigModel.obj.imageUrl)
                        .into(object : CustomTarget<Drawable>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                VipPromoDialog.show(
                                    mContext!!,
                                    resource,
                                    object : VipPromoDialog.VipPromoListener {
                                        override fun onConfirm() {
                                            // Confirming opens the VIP center; closing the dialog
                                            // in any other way does nothing further.
                                            VipCenterActivity.start(mContext)
                                        }
                                    })
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                                // no op
                            }
                        })
                }
            })
    }

    private fun loadBannerAd() {
        if (AdSettings.disabled) {
            return
        }
        // attach must come before show, so the manager has this activity before it fills
        // bannerView.
        BannerAdManager.getInstance().let {
            it.attach(this)
            it.show(bannerView)
        }
    }

    override fun init() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        initTabs()
        initPager()
        UserManager.getInstance().refreshUser()
        AppConfigManager.loadSwitchConfig()
        CheckVersionUtils.checkAppVersion()
        loadVipCard()
        loadBannerAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released here because screening state is tied to the main screen's lifetime.
        ScreeningManager.getInstance().release()
        Log.i("8899","onDestroy: mian")
    }
}
