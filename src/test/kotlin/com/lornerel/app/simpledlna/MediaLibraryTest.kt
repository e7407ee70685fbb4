/*
 * Drives the picture, video and audio library screens under Robolectric against files written into
 * the app's media, video and audio folders. The checks cover list order, row text, the editor each
 * row or added file opens, the row menus and the recorder. Each test grants permissions and
 * creates files first, then opens the screen and polls with Hosts.idleUntil, because the lists
 * fill only after work posted back to the main looper has run. A reload is forced by pausing and
 * resuming the activity controller.
 */
package com.lornerel.app.simpledlna

import android.Manifest.permission.*
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornerel.app.simpledlna.Picks.tap
import com.lornerel.app.simpledlna.Picks.tree
import com.lornerel.app.simpledlna.activity.*
import com.lornerel.app.simpledlna.adapter.FragmentAdapter2
import com.lornerel.app.simpledlna.adapter.ImageAdpter
import com.lornerel.app.simpledlna.base.BaseFragment
import com.lornerel.app.simpledlna.fragment.HomeFragment
import com.lornerel.app.simpledlna.fragment.LoginMineFragment
import com.luck.picture.lib.entity.LocalMedia
import com.qmuiteam.qmui.widget.QMUIEmptyView
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {
    /**
     * Runs once for the class, before Robolectric builds App, so App sees the host settings when
     * it is created.
     */
    companion object { @BeforeClass @JvmStatic fun hosts() = Hosts.start() }

    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c).setup()
    /**
     * Without an explicit measure and layout pass at an exact 1080x1920 size the RecyclerView has
     * no child views to hand back. getChildAt(i) is adapter position i only while the list is
     * still scrolled to the top, which holds because no test scrolls it.
     */
    private fun row(a: Activity, i: Int): View = a.findViewById<RecyclerView>(R.id.rv).run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920); getChildAt(i)
    }
    /**
     * Clicks the row's own menu trigger [more], then clicks [item] inside whatever Picks.latest()
     * returns, and idles so the chosen action can finish before the caller asserts.
     */
    private fun menu(a: Activity, i: Int, more: Int, item: Int) {
        row(a, i).findViewById<View>(more).performClick()
        Picks.latest().findViewById<View>(item).performClick(); Picks.idle()
    }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * A bare event at (0,0) with zero times; the recorder button reacts to the action alone, not
     * to the position.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun pictureLibraryListsNewestFirstAndAddsCopyOpenedInEditor() = with(Picks) {
        grant(MANAGE_EXTERNAL_STORAGE, CAMERA)
        val dir = App.getContext().getMediaDir()
        // The test expects new.png, made with the smaller third argument, to sort first.
        file(dir, "old.png", 10); val new = file(dir, "new.png", 1)
        val c = open(PiclistActivity::class.java); val a = c.get()
        // Two files give two rows; the wait fails if the scan never finishes within the Hosts
        // timeout.
        assertTrue(Hosts.idleUntil { a.adapter.itemCount == 2 })
        val r = row(a, 0)
        assertEquals("new.png", text(r, R.id.tv_file_name))
        // The update time column must equal the file's lastModified formatted as yyyy-MM-dd
        // HH:mm:ss in the default locale and time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(new.lastModified())), text(r, R.id.tv_file_update_time))
        r.performClick()
        assertEquals(new.path, started(a, PiceditActivity::class.java).getStringExtra("picturePath"))

        val src = file(public(Environment.DIRECTORY_PICTURES), "src.png")
        // Adding from outside the library must open the editor on a new file, not on the picked
        // source.
        click(a, R.id.qib_cz); pick("选择图片")
        val copy = File(started(a, PiceditActivity::class.java).getStringExtra("picturePath")!!)
        // The copy lands in the media folder under a fresh name with identical bytes, and the
        // source stays where it was.
        assertEquals(dir, copy.parent); assertNotEquals(src.name, copy.name)
        assertArrayEquals(src.readBytes(), copy.readBytes()); assertTrue(src.exists())
        // Pausing and resuming makes the screen rescan, so the copy now shows up as the newest of
        // three.
        c.pause().resume()
        assertTrue(Hosts.idleUntil { a.adapter.itemCount == 3 }); assertEquals(copy.path, a.mediaList[0].path)
    }

    @Test
    fun pictureRowMenuCastsRenamesAndDeletes() = with(Picks) {
        grant(MANAGE_EXTERNAL_STORAGE)
        val dir = App.getContext().getMediaDir()
        val old = file(dir, "old.png", 10); val new = file(dir, "new.png", 1)
        val a = open(PiclistActivity::class.java).get()
        assertTrue(Hosts.idleUntil { a.adapter.itemCount == 2 })
        // Row 0 is new.png, so the cast is checked against its path.
        menu(a, 0, R.id.item_bottom, R.id.tv_edit_tp)
        cast(a, new.path, 1)
        menu(a, 0, R.id.item_bottom, R.id.tv_edit_rename)
        val d = latest()
        // Confirming an empty name keeps the dialog open and only shows a prompt toast.
        d.tap("确定")
        assertTrue(d.isShowing); assertEquals("请填入新名称", toast())
        d.window!!.decorView.tree().filterIsInstance<EditText>()[0].setText("假期")
        d.tap("确定")
        assertFalse(d.isShowing); assertEquals("新名称: 假期", toast())
        // Row 1 is old.png; deleting it must remove only that file and shrink the list to one row.
        menu(a, 1, R.id.item_bottom, R.id.tv_edit_delete)
        latest().tap("删除")
        assertFalse(old.exists()); assertTrue(new.exists())
        assertTrue(Hosts.idleUntil { a.adapter.itemCount == 1 })
    }

    @Test
    fun withoutStoragePermissionEmptyViewOffersGrantThenEmptyAndListStates() = with(Picks) {
        val c = open(PiclistActivity::class.java); val a = c.get(); idle()
        val prompt = a.findViewById<QMUIEmptyView>(R.id.empty_picker_media)
        // No storage permission has been granted yet in this test, so the permission prompt covers
        // the list.
        assertTrue(prompt.isShowing)
        grant(MANAGE_EXTERNAL_STORAGE)
        // The prompt's grant button is found by its label, because the empty view builds the
        // button itself.
        prompt.tree().first { it is Button && it.text.toString() == "去授权" }.performClick(); idle()
        assertFalse(prompt.isShowing)
        // With the permission held but the folder still empty, the plain empty view replaces the
        // prompt.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)
        file(App.getContext().getMediaDir(), "a.png")
        // A new file appears only after the resume rescans, and the empty view then hides.
        c.pause().resume()
        assertTrue(Hosts.idleUntil { a.adapter.itemCount == 1 })
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun videoLibraryRowAndAddedVideoOpenVideoEditor() = with(Picks) {
        grant(MANAGE_EXTERNAL_STORAGE, CAMERA)
        val dir = App.getContext().getVideoDir()
        // For each video the arguments after the name are an age, then duration in ms, width and
        // height, as the model assertion on the next row shows for b.mp4.
        video(dir, "a.mp4", 10, 3000, 640, 480); val v = video(dir, "b.mp4", 1, 2000, 320, 240).path
        val a = open(VediolistActivity::class.java).get()
        assertTrue(Hosts.idleUntil { a.videoAdapter.itemCount == 2 })
        row(a, 0).performClick()
        // Row 0 is b.mp4, the newer video, so the editor receives its path, 2000 ms, 320 and 240.
        assertEquals(listOf(v, 2000L, 320, 240), model(started(a, EditvedioActivity::class.java)))
        video(public(Environment.DIRECTORY_MOVIES), "src.mp4", 0, 4000, 1280, 720)
        click(a, R.id.topbar_right_save); pick("选择视频")
        val m = model(started(a, EditvedioActivity::class.java))
        // The added copy keeps the source's 4000 ms and 1280x720 but lives in the video folder.
        assertEquals(listOf<Any>(4000L, 1280, 720), m.drop(1)); assertEquals(dir, File(m[0] as String).parent)
        assertTrue(Hosts.idleUntil { a.videoAdapter.itemCount == 3 })
        // After the add, row 0 is the copy, so its path is the one cast.
        menu(a, 0, R.id.qib_kz, R.id.tv_edit_tp)
        cast(a, m[0] as String, 2)
    }

    @Test
    fun recorderRecordsWavThatIsListedAndCast() = with(Picks) {
        grant(MANAGE_EXTERNAL_STORAGE, RECORD_AUDIO)
        val old = file(App.getContext().getAudioDir(), "old.mp3", 10)
        val a = open(AudioActivity::class.java).get()
        assertTrue(Hosts.idleUntil { a.adapter.itemCount == 1 })
        // Casting before any recording only shows a toast.
        click(a, R.id.qib_tp); assertEquals("您还未录音", toast())
        // The clock text is cleared so that the later wait for 00:00:00 proves a reset really
        // happened.
        val time = a.findViewById<TextView>(R.id.tv_lytime).apply { text = "" }
        val btn = a.findViewById<View>(R.id.qib_ly)
        // A press starts recording and [end] stops it; the wait at the end requires exactly two
        // rows with a record_ file on top that differs from [before].
        fun record(before: File? = null, end: Int = MotionEvent.ACTION_UP): File {
            touch(btn, MotionEvent.ACTION_DOWN)
            assertTrue(Hosts.idleUntil { time.text.toString() == "00:00:00" })
            // The recorder runs in real time while the clock label ticks on the looper, so real
            // sleep and looper time both advance; a label of either 1 or 2 seconds is accepted.
            Thread.sleep(1100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(time.text.matches(Regex("00:00:0[12]")))
            touch(btn, end)
            assertTrue(Hosts.idleUntil { a.adapter.itemCount == 2 && a.mediaList[0].path.contains("record_") && a.mediaList[0].path != before?.path })
            return File(a.mediaList[0].path)
        }
        // the next timer tick after a stop resets the clock
        val first = record().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); time.text = "" }
        // The count stays at two after this second take, which fits the first take being replaced;
        // the next line checks that.
        val rec = record(first, MotionEvent.ACTION_CANCEL) // a cancelled gesture stops as a release does
        assertFalse(first.exists())
        // The name must be record_ followed by eight digits, an underscore and six digits, and the
        // file must be longer than a canonical 44-byte WAV header, so it holds some audio data.
        assertTrue(rec.name.matches(Regex("record_\\d{8}_\\d{6}\\.wav")) && rec.length() > 44)
        assertEquals("RIFF", String(rec.readBytes(), 0, 4))
        click(a, R.id.qib_tp); cast(a, rec.path, 3)
        // Row 1 is the older mp3, since the recording is newest.
        menu(a, 1, R.id.qib_kz, R.id.tv_edit_tp); cast(a, old.path, 3)
        menu(a, 1, R.id.qib_kz, R.id.tv_edit_delete); latest().tap("删除")
        assertFalse(old.exists()); assertTrue(Hosts.idleUntil { a.adapter.itemCount == 1 })
    }

    @Test
    fun pagerAndPickedImageAdaptersServeTheirItems() {
        val main = open(MainActivity::class.java).get()
        val pages = arrayListOf<BaseFragment>(HomeFragment(), LoginMineFragment())
        // An anonymous subclass is enough to reach itemCount and createFragment; createFragment
        // must hand back the same fragment instance it was given.
        val pager = object : FragmentAdapter2(main.supportFragmentManager.fragments[0], pages) {}
        assertEquals(2, pager.itemCount); assertSame(pages[1], pager.createFragment(1))
        val rv = RecyclerView(main).apply { layoutManager = LinearLayoutManager(main) }
        rv.adapter = object : ImageAdpter() {}.apply { setList(listOf(LocalMedia("/sdcard/a.png"))) }
        // measure(0, 0) asks for UNSPECIFIED width and height; the layout pass is what binds
        // position 0 so its holder can be fetched.
        rv.measure(0, 0); rv.layout(0, 0, 600, 1200)
        assertNotNull(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image))
    }
}
