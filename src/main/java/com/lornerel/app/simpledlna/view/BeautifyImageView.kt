package com.lornerel.app.simpledlna.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.lornerel.app.simpledlna.util.ImageUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Shows a bitmap fitted to the view. In paint mode the finger draws strokes on a layer over it
 * (the eraser clears that layer); otherwise it drags stickers unless they are locked. All
 * coordinates are kept in the bitmap's pixels, so [save] writes the picture at its own size.
 */
class BeautifyImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Centre x/y in bitmap pixels. */
    private class Sticker(val bitmap: Bitmap, var x: Float, var y: Float)

    private var image: Bitmap? = null
    private var layer: Bitmap? = null
    private val stickers = ArrayList<Sticker>()
    private val toView = Matrix()
    private val toImage = Matrix()
    private var painting = false
    private var cropping = false
    private var locked = false
    private var eraser = false
    private var paintColor = Color.RED
    private var paintWidth = 10f
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private var dragged: Sticker? = null
    private var lastX = 0f
    private var lastY = 0f

    /** Replaces the picture; strokes and stickers are dropped. */
    fun setImage(bitmap: Bitmap?) {
        image = bitmap
        layer = bitmap?.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888) }
        stickers.clear()
        invalidate()
    }

    fun isPaint(paint: Boolean) {
        painting = paint
    }

    fun isCrop(crop: Boolean) {
        cropping = crop
    }

    fun stickerLocked(lock: Boolean) {
        locked = lock
    }

    fun setEraser(erase: Boolean) {
        eraser = erase
    }

    /** Colour and width (view pixels) of the next strokes. */
    fun updatePaintView(color: Int, width: Float) {
        paintColor = color
        paintWidth = width
    }

    /** Merges the strokes into the picture, so the eraser no longer takes them away. */
    fun surePaint() {
        val img = image ?: return
        val strokes = layer ?: return
        val merged = if (img.isMutable) img else img.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(merged).drawBitmap(strokes, 0f, 0f, null)
        strokes.eraseColor(Color.TRANSPARENT)
        image = merged
        invalidate()
    }

    /** Adds a drawable as a sticker a quarter of the picture wide, in its centre. */
    fun addSticker(drawableId: Int) {
        val img = image ?: return
        val d = ContextCompat.getDrawable(context, drawableId) ?: return
        val w = max(img.width / 4, 1)
        val h = if (d.intrinsicWidth > 0 && d.intrinsicHeight > 0) max(w * d.intrinsicHeight / d.intrinsicWidth, 1) else w
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, w, h)
        d.draw(Canvas(b))
        addSticker(b)
    }

    /** Adds one line of text in [color] as a sticker in the picture's centre. */
    fun addTextSticker(text: String, color: Int) {
        val img = image ?: return
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = max(img.width / 12f, 12f)
        }
        val fm = p.fontMetrics
        val w = max(p.measureText(text).toInt(), 1)
        val h = max((fm.bottom - fm.top).toInt(), 1)
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(b).drawText(text, 0f, -fm.top, p)
        addSticker(b)
    }

    private fun addSticker(b: Bitmap) {
        val img = image ?: return
        stickers.add(Sticker(b, img.width / 2f, img.height / 2f))
        invalidate()
    }

    /** Writes picture, strokes and stickers as a PNG into the media folder; returns its path. */
    fun save(): String {
        val img = image!!
        val out = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        compose(Canvas(out))
        return ImageUtils.saveBitmap(context, out)
    }

    private fun compose(canvas: Canvas) {
        val img = image ?: return
        canvas.drawBitmap(img, 0f, 0f, null)
        layer?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        for (s in stickers) {
            canvas.drawBitmap(s.bitmap, s.x - s.bitmap.width / 2f, s.y - s.bitmap.height / 2f, null)
        }
    }

    /** Fits the picture into the view, centred. */
    private fun updateMatrix() {
        val img = image ?: return
        val s = min(width.toFloat() / img.width, height.toFloat() / img.height)
        toView.setScale(s, s)
        toView.postTranslate((width - img.width * s) / 2f, (height - img.height * s) / 2f)
        toView.invert(toImage)
    }

    override fun onDraw(canvas: Canvas) {
        if (image == null) return
        updateMatrix()
        canvas.save()
        canvas.concat(toView)
        compose(canvas)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (image == null || cropping || (!painting && locked)) return false
        updateMatrix()
        val p = floatArrayOf(event.x, event.y)
        toImage.mapPoints(p)
        val x = p[0]
        val y = p[1]
        if (painting) return paintTouch(event.actionMasked, x, y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragged = stickers.lastOrNull {
                    Math.abs(x - it.x) <= it.bitmap.width / 2f && Math.abs(y - it.y) <= it.bitmap.height / 2f
                }
                if (dragged == null) return false
            }
            MotionEvent.ACTION_MOVE -> dragged?.let {
                it.x += x - lastX
                it.y += y - lastY
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged = null
        }
        lastX = x
        lastY = y
        return true
    }

    private fun paintTouch(action: Int, x: Float, y: Float): Boolean {
        val canvas = Canvas(layer ?: return false)
        stroke.color = paintColor
        stroke.strokeWidth = paintWidth * toImage.mapRadius(1f)
        stroke.xfermode = if (eraser) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
        when (action) {
            MotionEvent.ACTION_DOWN -> canvas.drawPoint(x, y, stroke)
            MotionEvent.ACTION_MOVE -> canvas.drawLine(lastX, lastY, x, y, stroke)
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }
}
