package com.lornerel.app.simpledlna.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.b_2

/**
 * Stateless singleton shared by all delete dialogs. Cancel only closes the dialog, and nothing is
 * deleted.
 */
internal object DeleteCancelListener : b_2.b_3 {

    override fun a(dialog: QMUIDialog, index: Int) {
        dialog.dismiss()
    }
}
