/*
 * Reserves a gap after every item except the last one through item offsets, then paints that gap
 * in onDraw. Both steps use the same last-item test, so space and colour always match.
 */
package com.lornerel.app.simpledlna.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Plain colour gap of [size] px between items. Orientation 0 is a vertical list (gap below each
 * row), 1 a horizontal list (gap right of each item). No gap after the last item.
 */
class DividerItemDecoration(context: Context, private val orientation: Int, private val size: Int, color: Int) :
    RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color; style = Paint.Style.FILL }

    /**
     * Positions at or past itemCount - 1 count as last. With no adapter the count is 0, so every
     * child is treated as last and gets no gap.
     */
    private fun isLast(view: View, parent: RecyclerView): Boolean {
        val count = parent.adapter?.itemCount ?: 0
        return parent.getChildAdapterPosition(view) >= count - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0)
        } else if (orientation == 0) {
            outRect.set(0, 0, 0, size)
        } else {
            outRect.set(0, 0, size, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) continue
            val lp = child.layoutParams as RecyclerView.LayoutParams
            if (orientation == 0) {
                // Starts below the child's bottom margin and follows translationY, so the divider
                // moves with an item while it animates.
                val top = child.bottom + lp.bottomMargin + child.translationY
                // Spans the list's width inside its horizontal padding and is size pixels tall.
                c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + size, paint)
            } else {
                // Mirrors the vertical case: begins past the right margin, follows translationX
                // and spans the padded height.
                val left = child.right + lp.rightMargin + child.translationX
                c.drawRect(left, parent.paddingTop.toFloat(), left + size, (parent.height - parent.paddingBottom).toFloat(), paint)
            }
        }
    }
}
