/*
 * Robolectric tests of renderer discovery, connection and the cast screen. The first test drives
 * the home screen until two renderers are listed and one is connected. The second plays a file on
 * a local renderer and counts every action it receives. The third checks how the cast screen
 * adapts to media type 1, 2 or 3. ScreeningManager is released after each test.
 */
package com.lornerel.app.simpledlna

import android.Manifest.permission.*
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import b.e.a.PermissionFragment
import com.lornerel.app.simpledlna.activity.*
import com.lornerel.app.simpledlna.fragment.HomeFragment
import com.lornerel.lib.screening.ScreeningManager
import com.lornerel.lib.screening.bean.DeviceInfo
import com.lornerel.standin.renderer.DlnaRenderer
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DlnaCastTest {
    companion object {
        @BeforeClass @JvmStatic fun hosts() = Hosts.start()
        val loc = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After fun release() = ScreeningManager.getInstance().release()

    private fun home(): View {
        val fm = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        Hosts.idleUntil { fm.fragments.any { it is HomeFragment && it.view != null } }
        return fm.fragments.first { it is HomeFragment }.requireView()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Laying out at 600x1200 makes the RecyclerView bind every row, and a row left unbound fails
     * the !! lookup.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(0, 0)
        rv.layout(0, 0, 600, 1200)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun homeListsRenderersAndConnectingUnlocksCasting() {
        shadowOf(app).grantPermissions(MANAGE_EXTERNAL_STORAGE, RECORD_AUDIO, *loc)
        val home = home()
        fun click(id: Int) = home.findViewById<View>(id).performClick()
        click(R.id.qib_lb)
        // The first search tap reports no devices right away, and the list fills later.
        assertEquals("未搜索到可连接的设备", toast())
        val rv = home.findViewById<RecyclerView>(R.id.rv)
        assertTrue(Hosts.idleUntil { rv.adapter!!.itemCount == 2 })
        assertTrue(home.findViewById<View>(R.id.cl_ly).isVisible)
        val names = rows(rv).map { it.findViewById<TextView>(R.id.device_name).text.toString() }
        assertEquals(setOf("客厅电视", "卧室盒子"), names.toSet())
        // Before connecting, each casting button only shows the connect-first toast. Resetting
        // first keeps the previous button's toast from being read.
        for (id in listOf(R.id.qib_ljty, R.id.qib_tpic, R.id.qib_tvedio, R.id.qib_taudio, R.id.qib_pic,
                R.id.qib_vedio, R.id.qib_audio, R.id.qib_pt, R.id.qib_pan, R.id.qib_wy)) {
            ShadowToast.reset()
            click(id)
            assertEquals("请先连接设备", toast())
        }
        rows(rv)[1].performClick()
        ShadowToast.reset()
        val marks = rows(rv).map { shadowOf(it.findViewById<ImageView>(R.id.device_select_image).drawable).createdFromResId }
        assertEquals(listOf(R.mipmap.no_select, R.mipmap.select), marks)
        // A second search tap connects the selected second row and hides cl_ly.
        click(R.id.qib_lb)
        assertTrue(Hosts.idleUntil { App.getContext().getSelectedDevice() != null })
        assertEquals(names[1], App.getContext().getSelectedDevice()!!.name)
        assertFalse(home.findViewById<View>(R.id.cl_ly).isVisible)
        assertEquals(1 to "连接设备成功", ShadowToast.shownToastCount() to toast())
        click(R.id.qib_pic)
        assertEquals(PiclistActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun tp(type: Int, path: String = "/x") = Robolectric.buildActivity(TpActivity::class.java,
        Intent(app, TpActivity::class.java).putExtra("path", path).putExtra("curitemtype", type)).setup()

    @Test
    fun castScreenSendsTheFileAndControlsTheRenderer() = DlnaRenderer("书房电视").use { tv ->
        shadowOf(app).grantPermissions(MANAGE_EXTERNAL_STORAGE, RECORD_AUDIO)
        // The file holds 20000 bytes of known content, so bytesFetched later shows that the
        // renderer read the whole file.
        val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(20000) { it.toByte() }) }
        App.getContext().setSelectedDevice(DeviceInfo(tv.name, tv.location, null, null))
        val screen = tp(2, file.path)
        fun click(id: Int, times: Int = 1) = repeat(times) { screen.get().findViewById<View>(id).performClick() }
        // Waits until exactly n actions have arrived and done() holds.
        fun settle(n: Int, done: () -> Boolean) = assertTrue(Hosts.idleUntil { tv.actions.size == n && done() })
        click(R.id.tv_bf)
        settle(2) { tv.volume == 30 }
        // The media URL ends with the Base64 of the file path, the name it is served under.
        assertTrue(tv.uri.endsWith("/" + Base64.encodeToString(file.path.toByteArray(), Base64.NO_WRAP)))
        assertTrue(tv.metadata.contains("object.item.videoItem"))
        click(R.id.tv_bf)
        settle(3) { tv.state == DlnaRenderer.PLAYING }
        assertEquals(file.length(), tv.bytesFetched)
        click(R.id.qibzt)
        settle(4) { tv.state == DlnaRenderer.PAUSED }
        // These 32 actions bring the count to 36. From volume 30, 31 volume-down taps stop at 0
        // and one volume-up gives 1, so every tap is sent even though the volume floors at 0.
        click(R.id.yljian, 31); click(R.id.qibylj)
        settle(36) { tv.volume == 1 }
        // These 101 actions bring the count to 137. From 1, 100 volume-up taps stop at a cap of
        // 100, and one volume-down leaves 99.
        click(R.id.qibylj, 100); click(R.id.yljian)
        settle(137) { tv.volume == 99 }
        click(R.id.qib_tc)
        settle(138) { tv.state == DlnaRenderer.STOPPED }
        // After the screen is destroyed, another stop tap sends nothing, so the count stays at
        // 138.
        screen.pause().stop().destroy()
        click(R.id.qib_tc)
        Hosts.idleUntil(500) { false }
        assertEquals(138, tv.actions.size)
    }

    @Test
    fun castScreenTitleAndControlsFollowTheMediaKind() {
        shadowOf(app).grantPermissions(MANAGE_EXTERNAL_STORAGE, RECORD_AUDIO)
        // Type 1 hides the pause and volume controls, while types 2 and 3 show them.
        for ((type, title, shown) in listOf(Triple(1, "图片投屏", View.GONE), Triple(2, "视频投屏", View.VISIBLE), Triple(3, "音频频投屏", View.VISIBLE))) {
            val a = tp(type).get()
            assertEquals(title, a.findViewById<QMUITopBarLayout>(R.id.topBar).topBar.title)
            for (id in listOf(R.id.qibzt, R.id.qibylj, R.id.yljian)) assertEquals(shown, a.findViewById<View>(id).visibility)
        }
    }
}
