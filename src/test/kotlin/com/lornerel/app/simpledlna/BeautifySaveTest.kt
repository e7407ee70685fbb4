/*
 * Draws on a real 200x100 BeautifyImageView with native graphics, saves it and checks pixels of
 * the decoded file. Strokes are fed in as touch events. The eraser removes part of the paint
 * before it is confirmed, and a sticker is added after painting is switched off.
 */
package com.lornerel.app.simpledlna

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import com.lornerel.app.simpledlna.view.BeautifyImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Real pixels: save() composes the picture, the strokes left after the eraser, and the stickers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeautifySaveTest {
    private fun stroke(v: BeautifyImageView, x0: Float, x1: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for ((a, x) in listOf(MotionEvent.ACTION_DOWN to x0, MotionEvent.ACTION_MOVE to x1, MotionEvent.ACTION_UP to x1))
            v.onTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
    }

    @Test
    fun saveComposesPaintEraserAndSticker() {
        val v = BeautifyImageView(App.getContext())
        // 1 shl 30 is MeasureSpec.EXACTLY, which fixes the view at 200x100.
        v.measure(200 or (1 shl 30), 100 or (1 shl 30)); v.layout(0, 0, 200, 100)
        v.setImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        v.isPaint(true); v.updatePaintView(Color.RED, 8f)
        stroke(v, 10f, 70f, 20f)
        v.setEraser(true); stroke(v, 50f, 70f, 20f)
        v.surePaint(); v.setEraser(false)
        v.isPaint(false); v.addSticker(R.drawable.sticker_01)
        val out = java.io.File(v.save()).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Red paint ran from x 10 to 70 at y 20 and the eraser cleared x 50 to 70, so x 30 stays
        // red and x 60 is white. The sticker is expected over the centre, and the corner stays
        // untouched.
        assertEquals(Color.RED, out.getPixel(30, 20))
        assertEquals(Color.WHITE, out.getPixel(60, 20))
        assertNotEquals(Color.WHITE, out.getPixel(100, 50))
        assertEquals(Color.WHITE, out.getPixel(180, 90))
    }
}
