/*
 * Robolectric tests that follow media from the home screen's cast buttons through the picker, list
 * and editors to the cast screen. Picks creates dated files in the public media folders, answers
 * the chooser dialog and checks the intents started along the way. Each test first reports a
 * renderer as connected, so no real device is needed. The renderer session is released after each
 * test.
 */
package com.lornerel.app.simpledlna

import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.*
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lornerel.app.simpledlna.activity.*
import com.lornerel.app.simpledlna.entity.MediaModel
import com.lornerel.app.simpledlna.fragment.HomeFragment
import com.lornerel.lib.screening.bean.DeviceInfo
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Shared by the media flow tests: files, the picker's chooser, started screens, dialogs. */
object Picks {
    fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)
    fun public(type: String): String = Environment.getExternalStoragePublicDirectory(type).path
    /**
     * PNG names get a real 40x30 image so decoders succeed, while other files just hold their own
     * name. The age backdates lastModified, and the tests expect the one-minute-old file to be
     * picked over the five-minute-old one.
     */
    fun file(dir: String, name: String, ageMin: Int = 0): File = File(dir, name).apply {
        parentFile!!.mkdirs()
        if (name.endsWith(".png")) outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        else writeText(name)
        setLastModified(System.currentTimeMillis() - ageMin * 60000L)
    }
    /**
     * Registers duration, size and zero rotation under this file's path, so metadata reads for it
     * return these numbers.
     */
    fun video(dir: String, name: String, ageMin: Int, ms: Int, w: Int, h: Int) = file(dir, name, ageMin).also { f ->
        // calls on a player without a source go to its error state, as on a device
        ShadowMediaPlayer.setCreateListener { _, s -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        mapOf(METADATA_KEY_DURATION to ms, METADATA_KEY_VIDEO_WIDTH to w, METADATA_KEY_VIDEO_HEIGHT to h, METADATA_KEY_VIDEO_ROTATION to 0)
            .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.path), k, "$v") }
    }
    fun chooser(title: String): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also { assertEquals(title, shadowOf(it).title.toString()) }
    /**
     * Picks the chooser's first option.
     */
    fun pick(title: String) { shadowOf(chooser(title)).clickOnItem(0); idle() }
    fun started(from: Activity, cls: Class<*>): Intent = shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    /**
     * Duration comes back as a Long, hence 2000L in the expected list.
     */
    fun model(i: Intent): List<Any> = i.getParcelableExtra<MediaModel>("MediaModel")!!.run { listOf(path, duration, width, height) }
    /**
     * The cast screen must receive the path and the media type, where 1 is image, 2 is video and 3
     * is audio.
     */
    fun cast(from: Activity, path: String, type: Int) = started(from, TpActivity::class.java).run {
        assertEquals(path, getStringExtra("path")); assertEquals(type, getIntExtra("curitemtype", 0))
    }
    fun idle() = Hosts.idleUntil(300) { false }
    fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * Depth-first list of the view and all its descendants, with the view itself first.
     */
    fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())
    /**
     * Taps the first Button anywhere in the dialog whose text matches exactly.
     */
    fun Dialog.tap(text: String) { window!!.decorView.tree().first { it is Button && it.text.toString() == text }.performClick(); idle() }
    fun latest(): Dialog = ShadowDialog.getLatestDialog()
}

@RunWith(RobolectricTestRunner::class)
class HomeCastFlowTest {
    companion object { @BeforeClass @JvmStatic fun hosts() = Hosts.start() }

    @org.junit.After fun release() = com.lornerel.lib.screening.ScreeningManager.getInstance().release()

    private val main by lazy {
        Picks.grant(MANAGE_EXTERNAL_STORAGE)
        // Reading nextStartedActivity removes it from the queue, so this wait drains the start-up
        // update offer and later checks see only the flow's own screens.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { m ->
            Hosts.idleUntil { shadowOf(m).nextStartedActivity != null } // the start's update offer
        }
    }

    /**
     * Reports a connection with code 100000, which the callback contract defines as connected,
     * using empty URLs, then taps the button.
     */
    private fun connectedTap(id: Int) {
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        home.onConnectResult(DeviceInfo("客厅电视", "", "", ""), 100000)
        Picks.click(main, id)
    }

    @Test
    fun pictureFromHomeCastsAndEditedPathComesBack() = with(Picks) {
        val dir = public(Environment.DIRECTORY_PICTURES)
        file(dir, "old.png", 5); val pic = file(dir, "new.png", 1).path
        connectedTap(R.id.qib_tpic)
        pick("选择图片")
        val list = Robolectric.buildActivity(PiclisttpActivity::class.java, started(main, PiclisttpActivity::class.java)).setup().get()
        assertEquals(pic, list.intent.getStringExtra("picturePath"))
        click(list, R.id.tv_bf)
        cast(list, pic, 1)

        click(list, R.id.qibyh)
        val edit = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(PiceditActivity::class.java.name, edit.component!!.className)
        val editor = Robolectric.buildActivity(PiceditActivity::class.java, edit).setup().get()
        // Waits until the editor's latest dialog has closed.
        Hosts.idleUntil { !latest().isShowing }
        click(editor, R.id.topbar_right_save)
        // Saving returns the new file's path, which is expected under the app's media directory.
        val saved = shadowOf(editor).resultIntent.getStringExtra("path")!!
        assertTrue(File(saved).isFile && saved.startsWith(App.getContext().getMediaDir()))
        // Hands the editor's result back to the list, so the next cast uses the edited picture.
        shadowOf(list).receiveResult(edit, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        click(list, R.id.tv_bf)
        cast(list, saved, 1)
    }

    @Test
    fun videoFromHomeGoesThroughEditorToCast() = with(Picks) {
        val dir = public(Environment.DIRECTORY_MOVIES)
        video(dir, "a.mp4", 5, 90000, 640, 480); val v = video(dir, "b.mp4", 1, 2000, 320, 240).path
        connectedTap(R.id.qib_tvedio)
        pick("选择视频")
        val i = started(main, EditvedioActivity::class.java)
        // The newer b.mp4 is picked, with its 2000 ms duration and 320x240 size.
        assertEquals(listOf(v, 2000L, 320, 240), model(i))
        val editor = Robolectric.buildActivity(EditvedioActivity::class.java, i).setup().get()
        click(editor, R.id.top_bar_right_image)
        cast(editor, v, 2)
    }

    @Test
    fun audioFromHomeAfterAdPicksAndCastsAndCancelStartsNothing() = with(Picks) {
        val dir = public(Environment.DIRECTORY_MUSIC)
        file(dir, "a.mp3", 5); val song = file(dir, "b.wav", 1).path
        connectedTap(R.id.qib_taudio)
        // Cancelling the chooser starts nothing. A second tap opens the chooser again, and the
        // newer b.wav is cast.
        chooser("选择音频").getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertNull(shadowOf(main).nextStartedActivity)
        click(main, R.id.qib_taudio)
        pick("选择音频")
        cast(main, song, 3)
    }
}
