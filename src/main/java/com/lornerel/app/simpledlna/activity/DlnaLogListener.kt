/*
 * Logs each DLNA connect and disconnect event under the tag "MainActivity.TAG" through
 * android.util.Log, and changes no other state.
 */
package com.lornerel.app.simpledlna.activity

import android.util.Log

import com.lornerel.lib.screening.listener.DlnaConnectionListener

class DlnaLogListener internal constructor() : DlnaConnectionListener {

    override fun onDisconnected() {
        Log.d("MainActivity.TAG", "DLNAManager ,onDisconnected")
    }

    override fun onConnected() {
        Log.d("MainActivity.TAG", "DLNAManager ,onConnected")
    }
}
