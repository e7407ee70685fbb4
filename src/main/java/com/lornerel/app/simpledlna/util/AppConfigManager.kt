/*
 * Keeps server switch settings in memory and brings the local login state in line with the
 * server's VIP status. Each loader subscribes a private callback object, and that callback runs on
 * the Android main thread. A reply whose code is not 200 leaves the cached switch data as it was,
 * so getPayReferer returns an empty string until the first successful load.
 */
package com.lornerel.app.simpledlna.util

import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.manager.UserManager
import com.lornerel.app.simpledlna.entity.SwitchSetData
import com.lornerel.app.simpledlna.entity.SwitchSetModel
import com.lornerel.app.simpledlna.loginAndVip.model.ApiModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

object AppConfigManager {
    private var switchData: SwitchSetData? = null

    fun getPayReferer(): String {
        return switchData?.payReferer ?: ""
    }

    @JvmStatic
    fun loadSwitchConfig() {
        rxhttp.wrapper.param.RxHttp.r("api/switch/getSwitchValueByParam")
            .v("appid", "YOUR_APP_ID")
            .v("channel", App.getContext().getString(R.string.channel))
            .c(SwitchSetModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SwitchSetCallback)
    }

    @JvmStatic
    fun checkUserVip() {
        rxhttp.wrapper.param.RxHttp.r("api/userIsVip")
            .v("appid", "YOUR_APP_ID")
            .v("userId", UserManager.getInstance().userId)
            .c(ApiModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UserVipCallback)
    }

    private object SwitchSetCallback : Consumer<SwitchSetModel> {
        override fun accept(model: SwitchSetModel) {
            if (model.code == 200) {
                switchData = model.data
            }
        }
    }

    private object UserVipCallback : Consumer<ApiModel> {
        override fun accept(model: ApiModel) {
            if (model.code == 200) {
                val user = model.obj
                val manager: UserManager = UserManager.getInstance()
                // the local login state no longer matches the server's vip state
                val needLogout =
                    if (manager.isLogin()) user.isVip == 0 else user.isVip == 1
                // A logged-in user reported with isVip 0 is logged out, and so is a logged-out
                // state reported with isVip 1. Any other combination leaves the state unchanged.
                if (needLogout) {
                    manager.logout()
                }
            } else if (model.code == -1) {
                UserManager.getInstance().logout()
            }
        }
    }
}
