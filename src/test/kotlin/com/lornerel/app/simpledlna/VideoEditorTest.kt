/*
 * Tests the video editor screen end to end on a real clip that ffmpeg generates, with
 * Robolectric's shadow media player and metadata retriever fed the asked duration and rotation.
 * Each test goes through open, which starts the editor as the app does and hands its TextureView a
 * surface. Helpers then click, drag and advance the main looper, and exported files are checked
 * with ffprobe and a one-pixel ffmpeg read. Exports land in the app's video directory, and the
 * tests expect exactly one file there after each export.
 */
package com.lornerel.app.simpledlna

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.edmodo.cropper.cropwindow.edge.Edge
import com.lornerel.app.simpledlna.activity.EditvedioActivity
import com.lornerel.app.simpledlna.activity.TpActivity
import com.lornerel.app.simpledlna.entity.MediaModel
import com.marvhong.videoeffect.view.VideoCropSeekBar
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.setField
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoEditorTest {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()
    }

    /**
     * Set by open; a, v, click and cast all read through it, so they can only be used after open.
     */
    private lateinit var ctl: org.robolectric.android.controller.ActivityController<EditvedioActivity>
    private val a get() = ctl.get()
    /**
     * Filled by the shadow player's create listener, so it holds the player the editor created
     * most recently.
     */
    private var player: MediaPlayer? = null
    private val outDir get() = File(App.getContext().getVideoDir())
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }
    /**
     * Advances the main looper's clock by ms, 400 by default, running every task that falls due in
     * that span, delayed ones included.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Runs a command with stderr merged into stdout and returns all of its output once the process
     * has exited; ffmpeg and ffprobe must be on the PATH.
     */
    private fun sh(vararg c: String) = ProcessBuilder(*c).redirectErrorStream(true).start().let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor() } }
    // luma tells a pixel's x (0.8 per px), blue chroma its y, red chroma the time (40 per s)
    private fun makeVideo(f: File, size: String = "320x240") = sh("ffmpeg", "-f", "lavfi", "-i", "color=s=$size:d=3:r=25,format=yuv420p,geq=lum='X*0.8':cb='Y*2':cr='128+T*40'",
        "-f", "lavfi", "-i", "sine=duration=3", "-shortest", "-pix_fmt", "yuv420p", "-y", f.path)

    /** Opens the editor as the app does, on a real 3 s 320x240 video; the system hands the view its surface. */
    private fun open(rot: Int = 0, ms: Long = 3000, flag: Int = 0): File {
        // Each call rewrites in.mp4 in the cache directory, so every open regenerates the clip.
        val f = File(App.getContext().cacheDir, "in.mp4").also { makeVideo(it) }
        val ds = DataSource.toDataSource(f.path)
        // Registers the asked duration and rotation for this data source, independent of the
        // file's real 3 s length.
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_DURATION, "$ms")
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_ROTATION, "$rot")
        ShadowMediaPlayer.addMediaInfo(ds, ShadowMediaPlayer.MediaInfo(ms.toInt(), 0))
        // as a new player does, this one ignores onResume's calls before the surface comes
        ShadowMediaPlayer.setCreateListener { p, s ->
            player = p
            s.doSetDataSource(ds)
            // Any nonzero rotation swaps the dimensions, so 90 and 270 report a 240x320 picture.
            setField(s, "videoWidth", if (rot == 0) 320 else 240)
            setField(s, "videoHeight", if (rot == 0) 240 else 320)
        }
        EditvedioActivity.start(App.getContext(), flag, MediaModel().apply { path = f.path; duration = ms; width = 320; height = 240 })
        // Builds the activity from the intent that start queued on the app context, so the editor
        // receives the same extras the app would pass.
        ctl = Robolectric.buildActivity(EditvedioActivity::class.java, shadowOf(App.getContext()).nextStartedActivity).setup()
        // Puts the player back into IDLE after setup; the surface callback on the next line is
        // then the first thing to act on it.
        shadowOf(player).setState(ShadowMediaPlayer.State.IDLE)
        // Calls the editor's own surface listener by hand with a 1x1 texture, as happens when the
        // surface becomes available.
        v<TextureView>(R.id.video_view).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1, 1)
        idle()
        return f
    }

    // down, moves, up at the last point
    private fun touch(view: View, vararg pts: Pair<Float, Float>) {
        // Every event shares the down time t and each one is 1 ms after the previous. The last
        // point is repeated, so n points give n+1 events: index 0 is ACTION_DOWN (0), indices 1 to
        // n-1 are ACTION_MOVE (2) and index n is ACTION_UP (1). Two points give down, move, up.
        val t = SystemClock.uptimeMillis()
        (pts.toList() + pts.last()).forEachIndexed { i, (x, y) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, if (i == 0) 0 else if (i == pts.size) 1 else 2, x, y, 0))
        }
        // Lets any work the gesture posted run before the caller checks the result.
        idle()
    }

    private fun addSticker() {
        // Opens the sticker tab; picking the first item in its list places one sticker on the
        // video.
        click(R.id.cb_edit_tab3)
        v<RecyclerView>(R.id.recycler_edit_sticker).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    /** Start thumb to the middle (1.5 s), end one to 3/4; returns the length in s. */
    private fun trim(): Float {
        val bar = v<VideoCropSeekBar>(R.id.video_crop_seek_bar)
        // Drags the start thumb from the bar's left edge to its middle; a y of 5 keeps the touch
        // on the bar. 1.5 s of 3 s reads as 00:01.
        touch(bar, 0f to 5f, bar.width / 2f to 5f)
        // Drags the end thumb from the right edge to 3/4, which is 2.25 s and reads as 00:02.
        touch(bar, bar.width.toFloat() to 5f, bar.width * 0.75f to 5f)
        assertEquals("00:01", v<TextView>(R.id.tv_start_time).text)
        assertEquals("00:02", v<TextView>(R.id.tv_end_time).text)
        // The thumb positions are in ms, so the length comes out at about 2.25 - 1.5 = 0.75 s.
        return (bar.rightSlideSecond - bar.leftSlideSecond) / 1000f
    }

    /**
     * Clicks the top-right button and returns the activity it started, or null if it started none.
     */
    private fun cast() = click(R.id.top_bar_right_image).let { shadowOf(a).nextStartedActivity }

    /** Size, length, and where and when (1.5 s) its pixel at (px, py) came from (x, y: top left). */
    private fun assertVideo(f: File, w: Int, h: Int, len: Float, x: Int = 0, y: Int = 0, px: Int = 0, py: Int = 0) {
        // ffprobe prints width,height on one line and the duration on the next, so the output
        // splits into exactly two lines.
        val (size, dur) = sh("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
            "-show_entries", "format=duration", "-of", "csv=p=0", f.path).trim().lines()
        val (pw, ph) = size.split(",").map { it.toFloat() }
        // Sizes may differ by up to 2 px, because the exporter rounds crop sizes down to even
        // numbers.
        assertEquals(w.toFloat(), pw, 2f)
        assertEquals(h.toFloat(), ph, 2f)
        assertEquals(len, dur.toFloat(), 0.15f)
        // Reads one pixel of the first frame as yuv444p, so exactly three bytes come back: luma,
        // blue chroma and red chroma.
        val (l, cb, cr) = ProcessBuilder("ffmpeg", "-v", "error", "-i", f.path, "-frames:v", "1", "-vf", "format=yuv444p,crop=1:1:$px:$py",
            "-f", "rawvideo", "-").start().inputStream.readBytes().map { it.toInt() and 255 }
        // This reverses makeVideo's encoding: luma / 0.8 gives the source x. The chroma planes are
        // half height, so the blue chroma equals the luma row.
        assertEquals((x + px).toFloat(), l / 0.8f, 3f)
        assertEquals((y + py).toFloat(), cb.toFloat(), 3f)
        // 188 = 128 + 1.5 * 40, so the first exported frame must come from 1.5 s, the trim start.
        assertEquals(188f, cr.toFloat(), 4f)
    }

    @Test
    fun stickerAndTrimExportThenCastTheResult() {
        val f = open()
        // A 3 s clip raises no dialog, whereas the 61 s clip in the panels test does.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("00:03", v<TextView>(R.id.tv_end_time).text)
        val frame = v<View>(R.id.fl_video_container).layoutParams
        val box = v<View>(R.id.fl_video)
        // The frame takes the box's width or its height at 4:3, whichever is smaller; for example,
        // a 360x300 box gives min(360, 400) = 360.
        assertEquals(minOf(box.width.toFloat(), box.height * 4 / 3f), frame.width.toFloat(), 1f)
        assertEquals(4 / 3f, frame.width / frame.height.toFloat(), 0.02f)
        assertTrue(player!!.isPlaying)
        // About 1.2 s of looper time moves the shadow player's clock past 1 s, so the play time
        // reads 00:01.
        idle(1200)
        assertEquals("00:01", v<TextView>(R.id.tv_play_time).text)
        assertEquals(" / 00:03", v<TextView>(R.id.tv_total_time).text)
        // With no edits yet, the cast goes to TpActivity carrying the source path and an item type
        // of 2.
        cast().run {
            assertEquals(TpActivity::class.java.name, component!!.className)
            assertEquals(f.path, getStringExtra("path"))
            assertEquals(2, getIntExtra("curitemtype", 0))
        }
        addSticker()
        val button = v<Button>(R.id.top_bar_right_image)
        // Adding a sticker changes the top-right button's text to 保存; once the export finishes it
        // reads 投屏 again.
        assertEquals("保存", button.text)
        val len = trim()
        button.performClick()
        // The export runs ffmpeg on a worker thread, so the wait allows up to 60 s.
        assertTrue(Hosts.idleUntil(60000) { button.text == "投屏" })
        val out = outDir.listFiles()!!.single()
        assertVideo(out, 320, 240, len, px = 300, py = 100) // away from the sticker
        assertTrue(out.path in ShadowMediaScannerConnection.getSavedPaths())
        // After an export, the cast carries the exported file instead of the source, and the
        // source file still exists.
        assertEquals(out.path, cast().getStringExtra("path"))
        assertTrue(f.exists())
        // Makes the shadow player emulate real behaviour on calls made in the wrong state, so
        // resume must drive it through a valid sequence for playback to continue.
        shadowOf(player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        ctl.pause().resume() // back from the cast: the video plays on
        assertTrue(player!!.isPlaying)
    }

    @Test
    fun cropMapsTheFrameAtEachRotationAndAFailedExportLeavesNothing() {
        // the crop keeps the top 90% and the middle 80% of the picture as shown
        for ((rot, w, h, x0, y0) in listOf(listOf(0, 256, 216, 32, 0), listOf(90, 288, 192, 0, 24), listOf(270, 288, 192, 32, 24))) {
            // With flag 6, a successful export ends with the editor finishing and a toast, as the
            // asserts below expect.
            open(rot, flag = 6)
            // At rotation 0 a sticker is added first, so the export has to apply both the crop and
            // the overlay; tab 2 then opens the crop view.
            if (rot == 0) { addSticker(); click(R.id.cb_edit_tab2) }
            val x = (Edge.LEFT.coordinate + Edge.RIGHT.coordinate) / 2
            // Drags the crop window's top edge, at its midpoint, up to 0. At rotation 0 on 320x240
            // this keeps 256x216 from (32, 0): 80% of 320 and 90% of 240, with 10% of the width
            // cut on each side.
            touch(v(R.id.crop_view), x to Edge.TOP.coordinate, x to 0f)
            val len = trim()
            click(R.id.top_bar_right_image)
            // Here a successful export finishes the editor; the wait allows ffmpeg up to 60 s.
            assertTrue(Hosts.idleUntil(60000) { a.isFinishing })
            assertEquals("导出成功~", ShadowToast.getTextOfLatestToast())
            val out = outDir.listFiles()!!.single()
            // x0 and y0 give where the output's top-left pixel sits in the stored frame, checked
            // through makeVideo's pixel encoding.
            assertVideo(out, w, h, len, x0, y0)
            // Deleting the output keeps the single-file check valid for the next rotation.
            assertTrue(out.delete())
        }
        // open returns in.mp4, which is then overwritten with a 160x120 clip, so the 256x216 crop
        // set up for 320x240 exceeds the frame and the export fails.
        makeVideo(open(flag = 6), "160x120")
        click(R.id.top_bar_right_image)
        assertTrue(Hosts.idleUntil(60000) { ShadowToast.getTextOfLatestToast() == "视频编辑失败！" })
        // A failed export leaves no file in the output directory and keeps the editor open.
        assertEquals(0, outDir.listFiles()!!.size)
        assertFalse(a.isFinishing)
    }

    @Test
    fun panelsOpenOneAtATimeAndStickersComeAndGo() {
        // A length of 61000 makes the editor show a QMUIDialog as soon as it opens.
        open(ms = 61000)
        assertTrue((ShadowDialog.getLatestDialog() as QMUIDialog).isShowing)
        val text = v<View>(R.id.rl_text)
        val stickers = v<ViewGroup>(R.id.rl_sticker)
        click(R.id.cb_edit_tab1)
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals(0f, text.y)
        // Confirming with no text entered adds nothing to the sticker layer.
        click(R.id.ib_text_sure)
        assertEquals(View.GONE, text.visibility)
        assertEquals(0, stickers.childCount)
        click(R.id.cb_edit_tab1)
        v<EditText>(R.id.et_edit_text).setText("你好")
        idle()
        click(R.id.ib_text_sure)
        // Confirming non-empty text adds exactly one child to the sticker layer.
        assertEquals(1, stickers.childCount)
        click(R.id.cb_edit_tab3)
        assertEquals(View.VISIBLE, v<View>(R.id.ll_sticker).visibility)
        // Opening the crop panel hides the sticker panel, so only one panel is visible at a time.
        click(R.id.cb_edit_tab2)
        assertEquals(View.VISIBLE, v<View>(R.id.crop_view).visibility)
        assertEquals(View.GONE, v<View>(R.id.ll_sticker).visibility)
        // Back first closes the open crop panel instead of leaving the editor.
        a.onBackPressed()
        assertEquals(View.GONE, v<View>(R.id.crop_view).visibility)
        addSticker()
        assertEquals(2, stickers.childCount)
        val s = stickers.getChildAt(1)
        val delete = v<TextView>(R.id.tv_delete)
        // A short drag only moves the sticker, and the delete label stays white.
        touch(s, 100f to 100f, 150f to 150f)
        assertEquals(2, stickers.childCount)
        assertEquals(Color.WHITE, delete.currentTextColor)
        // Dragging far below the view, to y 5000, removes the sticker and leaves the delete label
        // red.
        touch(s, 100f to 100f, 100f to 5000f)
        assertEquals(1, stickers.childCount)
        assertEquals(Color.RED, delete.currentTextColor)
        a.onBackPressed()
        idle()
        assertEquals(View.GONE, v<View>(R.id.ll_sticker).visibility)
        assertFalse(a.isFinishing)
        // Back closed the sticker panel above; only this second back, with no panel open, finishes
        // the editor.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
