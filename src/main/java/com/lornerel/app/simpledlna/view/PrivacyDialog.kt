/*
 * showPrivacy checks a stored flag and shows the dialog only while the flag is unset. The agree
 * button sets the flag, so later calls return false and show nothing. The refuse button stores
 * nothing, so the dialog appears again at the next check.
 */
package com.lornerel.app.simpledlna.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.lornerel.app.simpledlna.R

/**
 * User agreement and privacy dialog. Shown until it is accepted once; the acceptance is kept in
 * SharedPreferences.
 */
class PrivacyDialog(activity: Activity, private val listener: OnClickBottomListener) : Dialog(activity) {

    interface OnClickBottomListener {
        fun onPositiveClick()
        fun onNegtiveClick()
    }

    companion object {
        const val PREFS = "privacy"
        const val KEY_AGREED = "privacy_agreed"

        /** Returns false, showing nothing, once the agreement has been accepted. */
        @JvmStatic
        fun showPrivacy(activity: Activity, listener: OnClickBottomListener): Boolean {
            // A missing flag reads as false, so the dialog shows when nothing has been stored yet.
            if (activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false)) {
                return false
            }
            PrivacyDialog(activity, listener).show()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_privacy)
        // Neither the back key nor a touch outside closes the dialog; only the two buttons do.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<View>(R.id.btn_privacy_agree).setOnClickListener {
            // apply() writes to disk in the background, but the in-memory value already reads true
            // for the next showPrivacy.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply()
            dismiss()
            listener.onPositiveClick()
        }
        findViewById<View>(R.id.btn_privacy_refuse).setOnClickListener {
            dismiss()
            listener.onNegtiveClick()
        }
    }
}
