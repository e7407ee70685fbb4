/*
 * Logs DLNA connect and disconnect events under the tag "MainActivity.TAG"; TpActivity hands it to
 * setup when permission is granted later.
 */
package com.lornerel.app.simpledlna.activity

import android.util.Log

import com.lornerel.lib.screening.listener.DlnaConnectionListener

internal class PermissionLogListener : DlnaConnectionListener {

    override fun onDisconnected() {
        Log.d("MainActivity.TAG", "DLNAManager ,onDisconnected")
    }

    override fun onConnected() {
        Log.d("MainActivity.TAG", "DLNAManager ,onConnected")
    }

}
