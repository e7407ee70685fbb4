package com.lornerel.app.simpledlna.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.b_2

/**
 * Stateless singleton shared by all rename dialogs. Cancel only closes the dialog.
 */
internal object RenameCancelListener : b_2.b_3 {

    override fun a(dialog: QMUIDialog, index: Int) {
        dialog.dismiss()
    }
}
