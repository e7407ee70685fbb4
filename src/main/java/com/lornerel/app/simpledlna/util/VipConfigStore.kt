/*
 * Holds one VIP configuration in a file-level variable, which is null until setVipConfig stores
 * one.
 */
package com.lornerel.app.simpledlna.util

import com.lornerel.app.simpledlna.loginAndVip.model.VipConfigModel

private var vipConfig: VipConfigModel? = null

fun getVipConfig(): VipConfigModel? {
    return vipConfig
}

fun setVipConfig(config: VipConfigModel?) {
    vipConfig = config
}
