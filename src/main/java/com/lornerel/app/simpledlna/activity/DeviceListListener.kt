/*
 * Registers as a DeviceListCallback but ignores every device list change, because
 * onDeviceListChanged has an empty body.
 */
package com.lornerel.app.simpledlna.activity

import com.lornerel.lib.screening.bean.DeviceInfo
import com.lornerel.lib.screening.listener.DeviceListCallback

class DeviceListListener internal constructor() : DeviceListCallback() {

    override fun onDeviceListChanged(deviceInfoList: List<DeviceInfo>) {

    }

}
