/*
 * Title-less dialog that shows a given drawable as the promo card on a transparent window. A card
 * tap calls the optional listener and then closes; the close icon only closes.
 */
package com.lornerel.app.simpledlna.loginAndVip.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.lornerel.app.simpledlna.R

/**
 * The VIP promo card. Tapping the card confirms (then dismisses); the close button only dismisses.
 */
class VipPromoDialog(context: Context, private val drawable: Drawable, private val listener: VipPromoListener?) :
    Dialog(context) {

    interface VipPromoListener {
        fun onConfirm()
    }

    companion object {
        @JvmStatic
        fun show(context: Context, drawable: Drawable, listener: VipPromoListener?) {
            // Builds and shows in one call; onConfirm() is reached only through a card tap.
            VipPromoDialog(context, drawable, listener).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_vip_promo)
        // Transparent window background so only the card layout shows, without the default dialog
        // frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val card = findViewById<ImageView>(R.id.iv_vip_promo)
        card.setImageDrawable(drawable)
        card.setOnClickListener {
            // The listener may be null; then a card tap only dismisses.
            listener?.onConfirm()
            dismiss()
        }
        findViewById<View>(R.id.iv_vip_promo_close).setOnClickListener { dismiss() }
    }
}
