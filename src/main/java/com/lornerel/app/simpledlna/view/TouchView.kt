/*
 * Moves a view with the finger by adding each move's screen delta to its translation. After every
 * move it reports whether the finger lies inside the configured screen bounds. Between events it
 * keeps the last raw position and the out-of-bounds flag, and resets both on each down.
 */
package com.lornerel.app.simpledlna.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A sticker the finger drags around. The finger's screen position is checked against the X/Y
 * limits on every move; the limits listener hears whether it is inside or outside, and
 * [isOutLimits] tells the last state (the caller deletes a sticker released outside).
 */
class TouchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnLimitsListener {
        fun onInnerLimits(x: Float, y: Float)
        fun onOutLimits(x: Float, y: Float)
    }

    interface OnTouchListener {
        fun onDown(v: TouchView, event: MotionEvent)
        fun onMove(v: TouchView, event: MotionEvent)
        fun onUp(v: TouchView, event: MotionEvent)
    }

    /**
     * The defaults span the whole Int range, so every position counts as inside until limits are
     * set.
     */
    private var minX = Int.MIN_VALUE
    private var maxX = Int.MAX_VALUE
    private var minY = Int.MIN_VALUE
    private var maxY = Int.MAX_VALUE
    private var lastX = 0f
    private var lastY = 0f
    private var outLimits = false
    private var limitsListener: OnLimitsListener? = null
    private var touchListener: OnTouchListener? = null

    fun setLimitsX(min: Int, max: Int) {
        minX = min
        maxX = max
    }

    fun setLimitsY(min: Int, max: Int) {
        minY = min
        maxY = max
    }

    fun setOnLimitsListener(listener: OnLimitsListener?) {
        limitsListener = listener
    }

    fun setOnTouchListener(listener: OnTouchListener?) {
        touchListener = listener
    }

    fun isOutLimits(): Boolean = outLimits

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Uses raw screen coordinates because the view itself moves under the finger, so
        // view-local coordinates would shift with each translation.
        val x = event.rawX
        val y = event.rawY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                // A new drag starts inside. Only moves change the flag, so a tap without any move
                // leaves it false.
                outLimits = false
                touchListener?.onDown(this, event)
            }
            MotionEvent.ACTION_MOVE -> {
                // For example, a finger going from raw x 200 to 215 shifts the view 15 px to the
                // right.
                translationX += x - lastX
                translationY += y - lastY
                lastX = x
                lastY = y
                // Bounds are inclusive: x equal to maxX still counts as inside.
                outLimits = x < minX || x > maxX || y < minY || y > maxY
                if (outLimits) limitsListener?.onOutLimits(x, y) else limitsListener?.onInnerLimits(x, y)
                touchListener?.onMove(this, event)
            }
            // Up and cancel do not recheck the limits, so isOutLimits keeps the state from the
            // last move.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchListener?.onUp(this, event)
        }
        // Consumes every event so the rest of the gesture keeps coming to this view.
        return true
    }
}
