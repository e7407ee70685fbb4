/*
 * Builds a vertical layout in code with a bold title and a message, and anchors the window to the
 * top of the screen. The content view is set at construction, so setTitle and setMessage can fill
 * the two text views before or after show.
 */
package com.lornerel.app.simpledlna.util.permission

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/** Tells why a permission is asked while the system request shows; shown at the top. */
class PermissionExplanationDialog(context: Context) : Dialog(context) {
    private val titleView = TextView(context).apply { setTypeface(typeface, Typeface.BOLD); textSize = 16f }
    private val messageView = TextView(context).apply { textSize = 14f }

    init {
        // Must come before setContentView. It removes the window's own title, so the title appears
        // only in titleView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 16 dp converted to pixels and truncated, e.g. 42 at density 2.625.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(titleView)
            addView(messageView)
        })
        window?.setGravity(Gravity.TOP)
    }

    /**
     * Overridden so the text lands in the layout's own title view instead of the window title
     * removed above.
     */
    override fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
    }
}
