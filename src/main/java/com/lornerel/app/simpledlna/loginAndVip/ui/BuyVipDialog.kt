/*
 * Shows a modal purchase prompt whose buy and close buttons each notify an optional listener and
 * then dismiss. The companion show builds and displays an instance in one call. onCreate inflates
 * the layout, sizes the window, turns off dismissal by back press and outside touch, then wires
 * the buttons.
 */
package com.lornerel.app.simpledlna.loginAndVip.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.widget.TextView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.lornerel.app.simpledlna.R

class BuyVipDialog(context: Context, private val listener: Listener?) :
    Dialog(context, R.style.BuyVipDialogTheme) {

    companion object {
        fun show(context: Context, listener: Listener?) {
            BuyVipDialog(context, listener).show()
        }
    }

    interface Listener {
        fun doBuy();
        /**
         * The empty default body means implementers need only supply doBuy.
         */
        fun onCancel() {

        }
    }

    private fun bindListeners() {
        findViewById<QMUIAlphaImageButton>(R.id.ivBuy).setOnClickListener {
            listener?.doBuy()
            dismiss()
        }
        findViewById<TextView>(R.id.tvClose).setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
    }

    /**
     * Sets the window width to 80% of the display width; a 1080 px display gives 864 px. The
     * height is left unchanged.
     */
    private fun setDialogWidth() {
        val display = window?.windowManager?.defaultDisplay
        val attributes = window?.attributes
        val point = Point()
        display?.getSize(point)
        //设置dialog的宽度
        attributes?.width = (point.x * 0.8).toInt()
        window?.attributes = attributes
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_buy_vip)
        setDialogWidth()
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // This must come after setContentView, because the buttons are looked up in the inflated
        // layout.
        bindListeners()
        initExtra()
    }

    private fun initExtra() {

    }
}
