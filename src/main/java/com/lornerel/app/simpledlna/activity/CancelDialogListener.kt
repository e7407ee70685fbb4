package com.lornerel.app.simpledlna.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.b_2

/**
 * Dismisses the dialog for any button. The which argument is ignored.
 */
internal object CancelDialogListener : b_2.b_3 {
    override fun a(dialog: QMUIDialog, which: Int) {
        dialog.dismiss()
    }
}
