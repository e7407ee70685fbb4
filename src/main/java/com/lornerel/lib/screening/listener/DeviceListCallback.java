package com.lornerel.lib.screening.listener;

import com.lornerel.lib.screening.bean.DeviceInfo;

import java.util.List;

/** Receives the renderers found so far (an ArrayList of its own) whenever the list grows. */
public abstract class DeviceListCallback {
    public abstract void onDeviceListChanged(List<DeviceInfo> deviceInfoList);
}
