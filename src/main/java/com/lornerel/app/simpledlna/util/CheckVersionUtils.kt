/*
 * Asks the server whether a newer build exists and, on a code-200 reply, shows an update dialog
 * built from the returned model. The caller's event lambda receives every reply's code on the main
 * thread before that check, so it runs even when no dialog appears.
 */
package com.lornerel.app.simpledlna.util

import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.entity.AppUpdateModel
import com.lornerel.app.simpledlna.entity.AppUpdateResp
import e.b_2
import update.UpdateAppUtils

object CheckVersionUtils {

    internal class AppVersionCallback(private val event: (code: Int) -> Unit) :
        io.reactivex.functions.Consumer<AppUpdateResp> {
        override fun accept(resp: AppUpdateResp) {
            event(resp.code)
            if (resp.code != 200) {
                return
            }
            showUpdateDialog(resp.obj)
        }
    }

    private fun showUpdateDialog(model: AppUpdateModel) {
        val updateConfig = b_2()
        updateConfig.p(model.isRenew == 1)
        updateConfig.o(true)
        UpdateAppUtils.c().apply {
            a(model.apkUrl)
            m("版本更新")
            k(updateConfig)
            // The message puts the version name on the first line and the renewal text below it.
            l("更新版本：${model.versionName}\n${model.renewContent}")
        }.j()
    }

    /**
     * The no-op default lets callers ignore the reply code.
     */
    fun checkAppVersion(event: (code: Int) -> Unit = {}) {
        rxhttp.wrapper.param.RxHttp.r("api/appIsRenew")
            .v("appid", "YOUR_APP_ID")
            .v("versionCode", 244)
            .v("channel", App.getContext().getString(R.string.channel))
            .c(AppUpdateResp::class.java)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(AppVersionCallback(event))
    }
}
