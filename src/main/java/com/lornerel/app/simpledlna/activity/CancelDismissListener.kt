/*
 * Dismisses the dialog on any click and ignores the index; PiclistActivity's rename dialog uses it
 * for Cancel.
 */
package com.lornerel.app.simpledlna.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

internal object CancelDismissListener : QMUIDialogAction.ActionListener {
    override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }

}
