/*
 * The layout is inflated and the window placed in onCreate. The three buttons are wired there to
 * the listener's three methods.
 */
package com.lornerel.app.simpledlna.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.lornerel.app.simpledlna.R

/**
 * A list row's menu at the bottom of the screen: cast, rename, delete. Each button dismisses the
 * menu, then tells the listener.
 */
class EditDialog(context: Context, private val listener: OnClickBottomListener) : Dialog(context) {

    interface OnClickBottomListener {
        fun ontpClick()
        fun oncmmClick()
        fun ondelClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_edit)
        window?.setGravity(Gravity.BOTTOM)
        // Stretches the window across the full screen width, with its height taken from the
        // content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bind(R.id.tv_edit_tp) { listener.ontpClick() }
        bind(R.id.tv_edit_rename) { listener.oncmmClick() }
        bind(R.id.tv_edit_delete) { listener.ondelClick() }
    }

    private fun bind(id: Int, action: () -> Unit) {
        // Each id must exist in dialog_edit; otherwise findViewById returns null and setting the
        // listener throws.
        findViewById<View>(id).setOnClickListener {
            // Dismissed before the action runs, so the menu is already closing when the listener
            // is called.
            dismiss()
            action()
        }
    }
}
