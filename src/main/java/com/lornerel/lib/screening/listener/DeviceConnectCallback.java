package com.lornerel.lib.screening.listener;

import com.lornerel.lib.screening.bean.DeviceInfo;

/** Connection to one renderer; errorCode 100000 in onConnectResult means connected. */
public interface DeviceConnectCallback {
    void onConnecting(DeviceInfo deviceInfo, int errorCode, int extra);

    void onConnectResult(DeviceInfo deviceInfo, int errorCode);
}
