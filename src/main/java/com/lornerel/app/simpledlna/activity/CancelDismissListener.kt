package com.lornerel.app.simpledlna.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.b_2

/**
 * Stateless shared listener that only dismisses the dialog; used for the rename dialog's cancel
 * button.
 */
internal object CancelDismissListener : b_2.b_3 {
    override fun a(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }

}
