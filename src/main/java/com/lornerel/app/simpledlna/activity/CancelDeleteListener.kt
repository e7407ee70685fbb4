package com.lornerel.app.simpledlna.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.b_2

/**
 * Stateless shared listener that only dismisses the dialog; used for the delete dialog's cancel
 * button.
 */
internal object CancelDeleteListener : b_2.b_3 {
    override fun a(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }

    
    }
