package com.lornerel.lib.screening.listener;

/** State of the control point started by ScreeningManager.setup. */
public interface DlnaConnectionListener {
    void onConnected();

    void onDisconnected();
}
