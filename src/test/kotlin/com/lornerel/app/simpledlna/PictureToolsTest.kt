/*
 * Tests the picture editor, the sticker view, and the drawing, puzzle and web screenshot screens
 * under Robolectric, checking saved files by decoding their pixel size. Pictures and list items
 * appear only after the looper runs, so the helpers poll with wait() and read private state of the
 * sticker view by reflection. PageShadow replaces WebView page capture with an empty recorded
 * picture, and the web test changes its height to model a page not drawn yet. Saved output is
 * expected in the app's media folder, at the source picture's size rather than the view's.
 */
package com.lornerel.app.simpledlna

import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.*
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornerel.app.simpledlna.activity.*
import com.lornerel.app.simpledlna.view.BeautifyImageView
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** Stands in for the web engine's page rendering: a recorded 320x[pageHeight] page. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    /**
     * Shared across tests; the web test sets it to 0 and puts 900 back afterwards.
     */
    companion object { var pageHeight = 900 }
    /**
     * With a height of 0 nothing is recorded, so the picture has zero width and height, as a page
     * that has not drawn yet would.
     */
    @Implementation fun capturePicture() = Picture().apply { if (pageHeight > 0) { beginRecording(320, pageHeight); endRecording() } }
}

@RunWith(RobolectricTestRunner::class)
class PictureToolsTest {
    companion object { @BeforeClass @JvmStatic fun hosts() = Hosts.start() }

    private val media get() = App.getContext().getMediaDir()
    /**
     * Each poll also moves the main looper clock on by 50 ms, so delayed posts fire during the
     * wait.
     */
    private fun wait(c: () -> Boolean) = assertTrue(Hosts.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); c() })
    /**
     * Writes a blank ARGB_8888 picture of w by h as PNG, creating the folder first; only its size
     * matters to the checks.
     */
    private fun png(dir: File, name: String, w: Int, h: Int) = File(dir.apply { mkdirs() }, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private fun pics() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    private fun size(path: String) = BitmapFactory.decodeFile(path).run { width to height }
    private fun views(v: View, t: String) = ArrayList<View>().also { v.findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }
    private fun tap(v: View, t: String) = views(v, t)[0].performClick()
    private fun dlg() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Depth-first search that returns the first EditText under [v], or null if there is none.
     */
    private fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * getDeclaredField looks only at the receiver's own class, not its superclasses, and the cast
     * to T is unchecked, so a wrong type fails only where the value is used.
     */
    private fun <T> Any.f(n: String) = javaClass.getDeclaredField(n).also { it.isAccessible = true }.get(this) as T
    private fun stickers(v: BeautifyImageView) = v.f<List<*>>("stickers").size
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    private fun rvItem(a: Activity, id: Int, i: Int): View {
        var v: View? = null
        // Scrolling to [i] makes the holder exist even when the item starts off screen; the loop
        // retries until the list is laid out and bound.
        wait { v = a.findViewById<RecyclerView>(id)?.run { scrollToPosition(i); findViewHolderForAdapterPosition(i)?.itemView }; v != null }
        return v!!
    }
    private fun editor(path: String) = Robolectric.buildActivity(PiceditActivity::class.java, Intent().putExtra("picturePath", path)).setup().get()
    private fun started(a: Activity): Intent { var i: Intent? = null; wait { i = shadowOf(a).nextStartedActivity; i != null }; return i!! }

    @Test
    fun editorAddsStickerAndTextThenReturnsSavedPicture() {
        // A 200x100 source lets the save be checked against the original size.
        val a = editor(png(App.getContext().cacheDir, "in.png", 200, 100).path)
        val biv = a.findViewById<BeautifyImageView>(R.id.biv_picture_edit)
        // The view's image field stays null until the picture is loaded.
        wait { biv.f<Bitmap?>("image") != null }
        val panel = a.findViewById<View>(R.id.fl_picture_edit)
        a.findViewById<View>(R.id.cb_picture_edit3).performClick()
        rvItem(a, R.id.rv_stickers, 1).performClick()
        // Picking a sticker adds exactly one and closes the panel.
        assertEquals(1, stickers(biv)); assertEquals(View.GONE, panel.visibility)
        // Item 1 of the sticker list maps to the sticker_02 drawable.
        assertTrue(shadowOf(biv.f<List<Any>>("stickers")[0].f<Bitmap>("bitmap")).description.contains("sticker_02"))
        a.findViewById<View>(R.id.cb_picture_edit1).performClick()
        rvItem(a, R.id.rv_colors, 2).performClick()
        wait { panel.isShown }
        val d = dlg(); tap(d, "确定")
        // Confirming an empty text keeps the dialog open, shows a toast and adds no sticker.
        assertEquals("请输入内容", toast()); assertTrue(d.isShown); assertEquals(1, stickers(biv))
        edit(d)!!.setText(" 你好 "); tap(d, "确定")
        assertFalse(d.isShown); assertEquals(2, stickers(biv)); assertEquals(View.GONE, panel.visibility)
        a.findViewById<View>(R.id.topbar_right_save).performClick()
        val path = shadowOf(a).resultIntent.getStringExtra("path")!!
        // The result path is in the media folder and keeps the 200x100 source size, and the editor
        // closes itself.
        assertEquals(media, File(path).parent); assertEquals(200 to 100, size(path)); assertTrue(a.isFinishing)
    }

    @Test
    fun editorAsksBeforeLeavingAndClosesAtOnceWithoutPicture() {
        // An empty path makes the editor close at once, without a dialog.
        assertTrue(editor("").isFinishing)
        val a = editor(png(App.getContext().cacheDir, "in.png", 20, 10).path)
        a.onBackPressed(); assertEquals(1, views(dlg(), "确认退出图片编辑？").size)
        tap(dlg(), "取消"); assertFalse(a.isFinishing)
        a.onBackPressed(); tap(dlg(), "确定"); assertTrue(a.isFinishing)
    }

    @Test
    fun editorPanelsComeBackAfterTheScreenIsRebuilt() {
        val c = Robolectric.buildActivity(PiceditActivity::class.java,
            Intent().putExtra("picturePath", png(App.getContext().cacheDir, "in.png", 20, 10).path)).setup()
        c.get().findViewById<View>(R.id.cb_picture_edit1).performClick()
        c.get().findViewById<View>(R.id.cb_picture_edit3).performClick()
        // Recreating the activity rebuilds its views; the sticker panel must still work after the
        // rebuild.
        val a = c.recreate().get() // as on turning the phone
        val biv = a.findViewById<BeautifyImageView>(R.id.biv_picture_edit)
        wait { biv.f<Bitmap?>("image") != null }
        a.findViewById<View>(R.id.cb_picture_edit3).performClick()
        rvItem(a, R.id.rv_stickers, 1).performClick()
        assertEquals(1, stickers(biv))
    }

    @Test
    fun beautifyViewDragsStickersInPicturePixelsAndSavesAtPictureSize() {
        val v = BeautifyImageView(App.getContext())
        // 1 shl 30 is MeasureSpec.EXACTLY, so the view is measured at exactly 1000x1000.
        v.measure(1000 or (1 shl 30), 1000 or (1 shl 30)); v.layout(0, 0, 1000, 1000)
        v.setImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) // 5 view px per picture px
        // With no sticker under the finger the touch is not consumed.
        assertFalse(touch(v, MotionEvent.ACTION_DOWN, 500f, 500f))
        v.addSticker(R.drawable.sticker_01) // 50 px wide, centred
        assertTrue(touch(v, MotionEvent.ACTION_DOWN, 500f, 500f))
        // The sticker spans 50 picture px, which is 250 view px, centred at 500, so about 375 to
        // 625. Dragging 250 view px moves it 50 picture px to about 625 to 875.
        touch(v, MotionEvent.ACTION_MOVE, 750f, 500f); touch(v, MotionEvent.ACTION_UP, 750f, 500f)
        // After the drag, x = 500 lies outside the sticker.
        assertFalse(touch(v, MotionEvent.ACTION_DOWN, 500f, 500f))
        assertTrue(touch(v, MotionEvent.ACTION_DOWN, 750f, 500f)); touch(v, MotionEvent.ACTION_UP, 750f, 500f)
        // A locked sticker no longer takes touches.
        v.stickerLocked(true); assertFalse(touch(v, MotionEvent.ACTION_DOWN, 750f, 500f))
        // In paint mode every touch is consumed, sticker or not.
        v.isPaint(true); assertTrue(touch(v, MotionEvent.ACTION_DOWN, 100f, 300f))
        v.addTextSticker("字", Color.RED); v.surePaint()
        val path = v.save()
        // The save is at the 200x100 picture size, not the 1000x1000 view size.
        assertEquals(media, File(path).parent); assertEquals(200 to 100, size(path))
    }

    @Test
    fun drawingPaintsOpensPictureSavesAndCasts() {
        shadowOf(App.getContext()).grantPermissions(MANAGE_EXTERNAL_STORAGE)
        val a = Robolectric.buildActivity(PanActivity::class.java).setup().get()
        val biv = a.findViewById<BeautifyImageView>(R.id.biv_picture_edit)
        // The drawing canvas starts 800 px wide.
        wait { biv.f<Bitmap?>("image")?.width == 800 }
        // Casting before any save only shows a toast.
        a.findViewById<View>(R.id.qib_tp).performClick(); assertEquals("您还未保存任何操作", toast())
        a.findViewById<View>(R.id.qib_xpc).performClick(); assertTrue(biv.f("eraser"))
        rvItem(a, R.id.rv, 1).performClick()
        // Choosing a colour turns the eraser off again.
        assertEquals(Color.GREEN, biv.f("paintColor")); assertFalse(biv.f("eraser"))
        assertTrue(touch(biv, MotionEvent.ACTION_DOWN, 100f, 100f))
        rvItem(a, R.id.rv, 11).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The swatches of the colour picker are found by content description, not by text.
        ArrayList<View>().also { picker.window!!.decorView.findViewsWithText(it, "#FF9800", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }[0].performClick()
        picker.getButton(BUTTON_POSITIVE).performClick(); wait { !picker.isShowing }
        // Picking #FF9800 yields an opaque colour, with alpha FF added.
        assertEquals(0xFFFF9800.toInt(), biv.f("paintColor"))
        a.findViewById<View>(R.id.qib_text).performClick()
        edit(dlg())!!.setText("hi"); tap(dlg(), "确定"); assertEquals(1, stickers(biv))

        png(pics(), "pan.png", 300, 200)
        a.findViewById<View>(R.id.qib_pic).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Item 0 of the picture list is the only file in the Pictures folder, pan.png, so the
        // canvas becomes 300 wide.
        wait { biv.f<Bitmap?>("image")?.width == 300 }
        a.findViewById<View>(R.id.topbar_right_save).performClick()
        assertEquals("保存成功！", toast())
        a.findViewById<View>(R.id.qib_tp).performClick()
        val tp = started(a)
        // The cast screen receives type 1 and the path of the saved 300x200 file.
        assertEquals(TpActivity::class.java.name, tp.component!!.className); assertEquals(1, tp.getIntExtra("curitemtype", 0))
        val path = tp.getStringExtra("path")!!
        assertEquals(media, File(path).parent); assertEquals(300 to 200, size(path))
    }

    @Test
    fun puzzleStripsPicksAndSplicesByRowOrColumn() {
        shadowOf(App.getContext()).grantPermissions(MANAGE_EXTERNAL_STORAGE)
        png(pics(), "a.png", 300, 200); png(pics(), "b.png", 100, 100)
        val a = Robolectric.buildActivity(SelectpuzzleActivity::class.java).setup().get()
        fun save(): Pair<Int, Int> {
            a.findViewById<View>(R.id.topbar_right_save).performClick()
            val i = started(a)
            assertEquals(PiceditActivity::class.java.name, i.component!!.className)
            return size(i.getStringExtra("picturePath")!!.also { assertEquals(media, File(it).parent) })
        }
        // Saving with nothing selected still produces a picture, of 1x1.
        assertEquals(1 to 1, save()); assertEquals("保存成功~", toast())
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        wait { rv.childCount == 2 }
        // Clicking the second picture twice adds it twice, so the strip holds three entries.
        rv.getChildAt(0).performClick(); rv.getChildAt(1).performClick(); rv.getChildAt(1).performClick()
        val strip = a.findViewById<RecyclerView>(R.id.rv_select)
        wait { strip.childCount == 3 }
        // Deleting the third entry leaves the a and b pair.
        strip.getChildAt(2).findViewById<View>(R.id.item_delete).performClick()
        wait { strip.childCount == 2 }
        val dm = a.resources.displayMetrics
        val h = dm.heightPixels / 3f
        val (w1, h1) = save()
        // In row mode every picture is scaled to h, a third of the screen height. If h were 300, a
        // (300x200) would become 450 wide and b (100x100) 300, giving 750. The 2 px tolerance
        // absorbs rounding.
        assertEquals(h.toInt(), h1); assertEquals(300 * h / 200 + h, w1.toFloat(), 2f)
        assertEquals("保存成功~", toast())
        a.findViewById<View>(R.id.tv_zxpt).performClick()
        val w = dm.widthPixels / 2f
        val (w2, h2) = save()
        // In column mode every picture is scaled to w, half the screen width, and the heights add
        // up: 200*w/300 + w.
        assertEquals(w.toInt(), w2); assertEquals(200 * w / 300 + w, h2.toFloat(), 2f)
    }

    @Test @Config(shadows = [PageShadow::class])
    fun webAddressGetsHttpsLoadsAndScreenshotOpensEditorBackWalksHistory() {
        val a = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val et = a.findViewById<EditText>(R.id.et_web)
        val wv = a.findViewById<WebView>(R.id.wv_web_screenshot)
        val btn = views(a.window.decorView, "加载网页")[0] as TextView
        // An empty address shows a toast and loads nothing.
        btn.performClick(); assertEquals("请输入网址", toast()); assertNull(shadowOf(wv).lastLoadedUrl)
        et.setText("example.org"); assertEquals("https://example.org", et.text.toString())
        et.setText("https://a.b"); assertEquals("https://a.b", et.text.toString())
        // After a load the same button switches to taking a screenshot.
        btn.performClick(); assertEquals("https://a.b", shadowOf(wv).lastLoadedUrl); assertEquals("截图", btn.text)
        PageShadow.pageHeight = 0 // nothing drawn yet: the tap waits for the page
        btn.performClick(); assertNull(shadowOf(a).nextStartedActivity); PageShadow.pageHeight = 900
        btn.performClick()
        val path = started(a).getStringExtra("picturePath")!!
        // The screenshot keeps the captured page size of 320x900 and opens the editor on a file in
        // the media folder.
        assertEquals(media, File(path).parent); assertEquals(320 to 900, size(path)); assertEquals("截图已保存！", toast())
        // Editing the address turns the button back into the load action.
        et.append("/c"); assertEquals("加载网页", btn.text)
        shadowOf(wv).setCanGoBack(true); a.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations); assertFalse(a.isFinishing)
        // Back goes through the web history while there is one, and closes the screen only when
        // there is none.
        shadowOf(wv).setCanGoBack(false); a.onBackPressed(); assertTrue(a.isFinishing)
    }
}
